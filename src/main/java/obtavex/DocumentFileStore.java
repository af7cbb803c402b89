/*
 * Works out, creates and caches a companion folder beside the XML document's file, named after the
 * file without its last extension plus "_files", and picks file names that do not overwrite
 * existing ones. makeDirectory yields null while the document has no file, and also when any step
 * throws.
 */
package obtavex;

import java.io.File;

import tools.XmlDocument;

public class DocumentFileStore {
	File dir = null;
	XmlDocument doc = null;
	public DocumentFileStore(XmlDocument doc) {
		this.doc = doc;
	}
	public File makeDirectory() {
		// The first folder computed is kept, so a later change of the document's file does not
		// move it; a null result is not kept, so the next call tries again.
		if( dir != null)return dir;
		try {
			File p_dir = doc.getCurrentFilePath();
			File cur_file = doc.getCurrentFile();
			if(p_dir == null || cur_file == null)return null;
			String doc_name = cur_file.getName();
			String[] tks = doc_name.split("\\.");
			int ext_len = 0;
			if(tks != null && tks.length >= 2){
				// Only the last dot-part is cut: "notes.xml" becomes "notes_files", "a.tar.gz"
				// becomes "a.tar_files", and a name without a dot keeps its full length.
				ext_len = tks[ tks.length -1 ].length()+1;
			}
			String path = p_dir.getCanonicalPath() + File.separator + doc_name.substring(0, doc_name.length()-ext_len) + "_files";
			dir = new File(path);
			if(!dir.exists() && !dir.isDirectory()){
				dir.mkdir();
			}
			return dir;
		} catch (Exception e) {
			return null;
		}
	}
	public String getSaveFileName(String base_name) {
		File f = new File(base_name);
		if( !f.exists() ){
			return base_name;
		}		
		int idx = 1;
		String[] tokens = base_name.split("\\.");
		String head = base_name;
		int ext_len = 0;
		String ext = "";
		if(tokens != null && tokens.length >= 2){
			ext_len = tokens[ tokens.length -1 ].length()+1;
			head = head.substring( 0 , head.length() - ext_len );
			ext = "." + tokens[tokens.length-1];
		}
		// Numbers are put before the extension from 1 upward: if "pic.png" and "pic1.png" exist,
		// the result is "pic2.png".
		while(true){
			if( !(new File(head + (idx) + ext)).exists() )break;
			idx++;
		}
		return head + idx + ext;
	}
}
