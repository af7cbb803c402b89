/*
 * Starts the editor by loading settings from XESetting.xml and applying the saved look and feel.
 * It then puts the saved font on every UI default whose key contains "font" and shows the main
 * form. ApplicationInfo is a lazily created single instance whose current_doc field lets other
 * code share the open XmlDocument.
 */
package app_main;

import java.awt.Font;
import java.util.Iterator;
import java.util.Set;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

import tools.XmlDocument;

import obtavex.XEAppSetting;
import obtavex.XEMainForm;

public class XEditor {

	public static class ApplicationInfo {

		static protected ApplicationInfo one_instance = null;
		public XmlDocument current_doc;

		/**
		 * The instance is created on the first call and the same one is returned on every later
		 * call.
		 */
		public static ApplicationInfo get(){
			if(one_instance == null){ one_instance = new ApplicationInfo(); }
			return one_instance;
		}

		protected ApplicationInfo(){
		}

	}

	public static void main(String[] args) {
		XEAppSetting.init("XESetting.xml");

		// The saved look and feel is applied before its font defaults are read.
		String laf_name = XEAppSetting.get().getLookAndFeelName();
		try{
			// An empty name keeps the default look and feel, and a failure to set a named one is
			// ignored, so startup goes on either way.
			if(laf_name.length() != 0)UIManager.setLookAndFeel(laf_name);
		}catch(Exception e){}

		Font font = XEAppSetting.get().getFont();
		LookAndFeel laf = UIManager.getLookAndFeel();
		Set keys = laf.getDefaults().keySet();
		for(Iterator it = keys.iterator(); it.hasNext();){
			String key = it.next().toString();
			// Matching is by substring in lower case, so a key such as "Label.font" gets the saved
			// font. This runs before the main form is built, because components read these
			// defaults when they are created.
			if(key.indexOf("font") != -1){
				UIManager.put(key, font  );
			}
		}

		XEMainForm w = new XEMainForm("XE");
		w.setVisible( true );
	}

}
