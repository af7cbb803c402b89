/*
 * Builds and runs a small expression language whose parsed form is a tree of XEMacroFunction
 * objects. createCalcParser assembles the grammar once. XECalcProcFactory turns arithmetic
 * operators into FncCalc nodes, and createFunctionsParser adds number, string, boolean and
 * named-call alternatives whose processers pop their parsed arguments from the TokenAssembly stack
 * and push one function node. Evaluating a tree means calling execute on its root with an
 * XEMacroNamespace; each node evaluates its argument nodes through getParamValue, resolves names
 * such as current through the namespace chain, and wraps any failure in an XEMacroException naming
 * itself. Collections pass between nodes as IValueset objects, whose single reset-and-next cursor
 * is shared by every reader.
 */
package brilavia;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import elbedex.CalcParserCreator;
import elbedex.ICalcProcesserFactory;
import elbedex.Literal;
import elbedex.Num;
import elbedex.Parser;
import elbedex.Processer;
import elbedex.QuotedString;
import elbedex.Selection;
import elbedex.Sequence;
import elbedex.Symbol;
import elbedex.Token;
import elbedex.TokenAssembly;

import tools.XmlDocument;

import obtavex.XENodeData;
import obtavex.XETreeNode;

public class XEMacro {

	/**
	 * Cursor-style sequence used for every collection passed between macro functions. Readers call
	 * reset, then next while hasMore is true, and all readers of one instance share that one
	 * position.
	 */
	public static abstract class IValueset
	{
		public abstract void reset();
		/**
		 * Rewinds before reading, so it returns the first element wherever earlier readers left
		 * the cursor; on an empty set it returns null.
		 */
		public Object first()
		{
			reset();
			return next();
		}
		public abstract boolean hasMore();
		public abstract Object next();
		/**
		 * -1 means the size is unknown. FncCountVs then counts by walking the set, which leaves
		 * the cursor at the end.
		 */
		public int count()
		{
			return -1;
		}
	};

	/**
	 * Vector-backed set in which current is the index of the element the next call to next
	 * returns, so the elements before it have already been read.
	 */
	public static class Valueset extends IValueset
	{
		int current = 0;
		Vector<Object> values = new Vector<Object>();
		public Valueset(){};
		public Valueset(Object value)
		{
			addValue(value);
		}
		/**
		 * Appends at the end and returns the same value, so a caller can add it and use it in one
		 * expression; adding does not move the cursor.
		 */
		public Object addValue(Object value)
		{
			values.addElement(value);
			return value;
		}
		@Override
		public void reset()
		{
			current = 0;
		}
		@Override
		public boolean hasMore()
		{
			// True while current is a valid index, for example size 3 with current 2. Once next
			// has returned the last element, current equals the size and this turns false.
			if ( values.size() <= current )
				return false;
			return true;
		}
		@Override
		public Object next()
		{
			// At the end it returns null without moving the cursor, which cannot be told apart
			// from a stored null, so loops test hasMore instead.
			if ( values.size() <= current )
				return null;
			return values.elementAt(current++);
		}
		@Override
		public int count()
		{
			return values.size();
		}

	}
	/**
	 * Snapshot of a tree taken at construction: the start node and every descendant in depth-first
	 * pre-order. A root with children A (which has child A1) and B gives root, A, A1, B.
	 */
	public static class XENodeValueset extends Valueset 
	{
		public XENodeValueset(XETreeNode startpos)
		{
			addNodes(startpos);
		}
		private void addNodes(XETreeNode node)
		{
			// Calls the parent class's addValue directly, because this class overrides addValue to
			// add nothing; going through the override would leave the set empty.
			super.addValue(node);
			for ( int i = 0 ; i < node.getChildCount() ; i++ )
			{
				XETreeNode child = (XETreeNode)node.getChildAt(i);
				addNodes(child);
			}
		}
		/**
		 * Blocks outside additions: returns null and leaves the snapshot unchanged.
		 */
		@Override
		public Object addValue(Object value)
		{
			return null;
		}
	}
	
	/**
	 * Chained variable scope. A lookup falls through to the parent only when the key is absent
	 * locally, so a name set in a child hides the same name in every ancestor.
	 */
	public static class XEMacroNamespace
	{
		protected XEMacroNamespace parent = null;
		protected HashMap<String, Object> items = new HashMap<String, Object>();
		public XEMacroNamespace(XEMacroNamespace parent)
		{
			this.parent = parent;
			// The parent is also reachable by name, so param("super") yields the enclosing
			// namespace object itself, not a value stored in it. A root namespace has no super
			// entry.
			if ( parent != null ) items.put("super", parent);
		}
		public XEMacroNamespace getParent()
		{
			return parent;
		}
		/**
		 * Writes into this scope only; an entry of the same name in a parent is shadowed, not
		 * changed.
		 */
		public void set(String name, Object data)
		{
			items.put(name,data);
		}
		public Object get(String name)
		{
			// Tests containsKey rather than null, so a name explicitly set to null here still
			// hides a non-null value of that name in a parent.
			if ( items.containsKey(name) )
			{	
				return items.get(name);
			}
			if ( parent != null )
				return parent.get(name);
			return null;
		}
	}
	/**
	 * Each function node wraps whatever it catches in one of these with itself as source. A
	 * failure deep in a nested expression therefore arrives as a chain of these exceptions, one
	 * per enclosing node that catches it.
	 */
	public static class XEMacroException extends Exception
	{
		public Object source;
		/**
		 * Held in this field rather than handed to the Exception constructor; getDeepestSource and
		 * getDeepestErrMsg walk the chain through this field.
		 */
		public Exception cause;

		public XEMacroException(Object source, Exception cause)
		{
			this.source = source;
			this.cause = cause;
		}
		public XEMacroException(Object source, String msg)
		{
			super(msg);
			this.source = source;
		}
		/**
		 * Reports the source node together with either the wrapped exception's message or the text
		 * given to the second constructor. A nested chain therefore produces nested brackets, one
		 * level per wrapper.
		 */
		@Override
		public String getMessage()
		{
			if ( cause != null )
				return "XEMacroExecption["+source.toString()+":"+cause.getMessage()+"]";
			return "XEMacroExecption["+source.toString()+":"+super.getMessage()+"]";
		}
		/**
		 * Follows cause while it is another XEMacroException and returns the innermost source. For
		 * concat(to_number("x"), "a") the chain is FncStrConcat wrapping FncToNumber wrapping a
		 * NumberFormatException, so the result is the FncToNumber node.
		 */
		public Object getDeepestSource()
		{
			if ( cause != null && cause instanceof XEMacroException )
				return ((XEMacroException)cause).getDeepestSource();
			return source;
		}
		/**
		 * Same walk as getDeepestSource. It ends with the message of the first exception that is
		 * not an XEMacroException, or with the innermost exception's own text when nothing is
		 * wrapped; in the example above that is the NumberFormatException message.
		 */
		public String getDeepestErrMsg()
		{
			if ( cause != null && cause instanceof XEMacroException )
				return ((XEMacroException)cause).getDeepestErrMsg();
			if ( cause != null )
				return cause.getMessage();
			return super.getMessage();
		}
	}
	/**
	 * Node of a parsed expression. params holds the argument nodes in source order as the parser
	 * processers push them; nodes built with no arguments pass null and never read params.
	 */
	public static abstract class XEMacroFunction
	{
		protected Object[] params;
		public XEMacroFunction(Object[] params)
		{
			this.params = params;
		}
		abstract public Object execute(XEMacroNamespace ns) throws XEMacroException;
		/**
		 * Evaluates argument idx only when the caller asks for it, in the namespace the caller
		 * passes; an entry that is not a function is returned unchanged. An index beyond the array
		 * throws, and the calling execute wraps it.
		 */
		protected Object getParamValue(int idx,XEMacroNamespace ns ) throws XEMacroException
		{
			if ( params[idx] instanceof XEMacroFunction )
				return ((XEMacroFunction)params[idx]).execute(ns);
			return params[idx];
		}
	}
	/**
	 * foreach(set, body): the body stays an unevaluated node and runs once per element in a fresh
	 * child namespace whose current is that element. Non-null results are collected in order into
	 * a new Valueset, so a body that returns null acts as a filter.
	 */
	public static class FncForeach extends XEMacroFunction
	{
		public FncForeach(Object[] params)
		{
			super(params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				// The first argument must evaluate to an IValueset; anything else fails this cast
				// and is wrapped.
				IValueset vs = (IValueset)getParamValue(0,ns);
				// Taken raw from params, not through getParamValue, because evaluating it here
				// would run the body once outside any element.
				XEMacroFunction func = (XEMacroFunction)params[1];
				// The valueset keeps a single cursor for all readers, and the body may read the
				// same set, so the values are taken before the body runs.
				vs.reset();
				Vector<Object> values = new Vector<Object>();
				while ( vs.hasMore() )
					values.add(vs.next());
				Valueset rslt = new Valueset();
				for ( Object crt : values )
				{
					// A new child per element keeps each iteration's current separate. Other names
					// still resolve through ns, and a nested foreach's current hides the outer
					// one.
					XEMacroNamespace newNS = new XEMacroNamespace(ns);
					newNS.set("current", crt);
					Object ret = func.execute(newNS);
					// Null results are dropped, so the result can be shorter than the input set.
					if ( ret != null )
						rslt.addValue(ret);
				}
				return rslt;
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	/**
	 * current(): the value bound by the nearest enclosing foreach, found through the namespace
	 * chain. Outside any foreach it is whatever the caller set as current, or null.
	 */
	public static class FncCurrent extends XEMacroFunction
	{
		public FncCurrent()
		{
			super(null);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				return ns.get("current");
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	/**
	 * param(name): the argument is evaluated and must yield a String, or the cast fails and is
	 * wrapped. The name is resolved up the namespace chain, and a missing name gives null.
	 */
	public static class FncGetParam extends XEMacroFunction
	{
		public FncGetParam(Object[] params)
		{
			super(params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				String str = (String)getParamValue(0, ns);
				return ns.get(str);
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	/**
	 * Converts through the argument's string form, so Integer 3, Double 3.0 and the string "3" all
	 * give Double 3.0. A null argument or unparsable text throws and is wrapped.
	 */
	public static class FncToNumber extends XEMacroFunction
	{
		public FncToNumber(Object[] params)
		{
			super(params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				Object obj = getParamValue(0,ns);
				return new Double(Double.parseDouble(obj.toString()));
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	public static class FncToInt extends XEMacroFunction
	{
		public FncToInt(Object[] params)
		{
			super(params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				Object obj = getParamValue(0,ns);
				// Parses as a double and truncates toward zero, so "3.9" gives 3 and "-3.9" gives
				// -3.
				return new Integer((int)Double.parseDouble(obj.toString()));
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	public static class FncToBool extends XEMacroFunction
	{
		public FncToBool(Object[] params)
		{
			super(params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				String str = getParamValue(0,ns).toString();
				// Case-insensitive: "true", "On" and Boolean true give true. Every other text,
				// including "1" and "yes", gives false.
				if ( str.toUpperCase().equals("TRUE") || str.toUpperCase().equals("ON") )
					return new Boolean(true);
				return new Boolean(false);
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	public static class FncToString extends XEMacroFunction
	{
		public FncToString(Object[] params)
		{
			super(params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				String str = getParamValue(0,ns).toString();
				return str;
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	/**
	 * Compares with equals, so types matter. Integer 1 from to_int and the literal 1, which parses
	 * as Double 1.0, are not equal. Two nulls count as equal, and a single null as unequal.
	 */
	public static class FncEquals extends XEMacroFunction
	{
		public FncEquals(Object[] params)
		{
			super(params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				Object obj1 = getParamValue(0,ns);
				Object obj2 = getParamValue(1,ns);
				if ( obj1 == null && obj2 == null )
					return new Boolean(true);
				if ( obj1 != null && obj2 != null && obj1.equals(obj2) )
					return new Boolean(true);
				return new Boolean(false);
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	/**
	 * Leaf that holds a quoted-string literal; the namespace is not consulted.
	 */
	public static class FncStaticString extends XEMacroFunction
	{
		String str = "";
		public FncStaticString(String str)
		{
			super(null);
			this.str = str;
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				return str;
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	/**
	 * Leaf for numeric constants. The number-literal processer always uses the double constructor,
	 * so parsed literals are Doubles; the int constructor supplies the -1 that unary minus
	 * multiplies by.
	 */
	public static class FncStaticNumber extends XEMacroFunction
	{
		Object num_obj = null;
		public FncStaticNumber(double dval) 
		{
			super(null);
			num_obj = new Double(dval);
		}
		public FncStaticNumber(int ival) 
		{
			super(null);
			num_obj = new Integer(ival);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				return num_obj;
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	/**
	 * Both arguments are compared as strings, and numeric literals are Doubles. So contains(123,
	 * 2) tests whether "123.0" contains "2.0", which is false.
	 */
	public static class FncStrContains extends XEMacroFunction
	{
		public FncStrContains(Object[] params)
		{
			super(params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				String str1 = getParamValue(0,ns).toString();
				String str2 = getParamValue(1,ns).toString();
				if ( str1.contains(str2) ) return new Boolean(true);
				return new Boolean(false);
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	/**
	 * Joins the string forms, so a numeric literal contributes its Double text: concat("n=", 5)
	 * gives "n=5.0".
	 */
	public static class FncStrConcat extends XEMacroFunction
	{
		public FncStrConcat(Object[] params)
		{
			super(params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				String str1 = getParamValue(0,ns).toString();
				String str2 = getParamValue(1,ns).toString();
				return str1+str2;
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	/**
	 * substring(text, start, length) with a zero-based start: ("abcdef", 1, 3) gives "bcd". start
	 * and length must evaluate to Numbers and Doubles are truncated; a range past the end throws
	 * and is wrapped.
	 */
	public static class FncSubString extends XEMacroFunction
	{
		public FncSubString(Object[] params)
		{
			super(params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				String str1 = getParamValue(0,ns).toString();
				int st = ((Number)getParamValue(1,ns)).intValue();
				int len = ((Number)getParamValue(2,ns)).intValue();
				return str1.substring(st,st+len);
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	/**
	 * Rounds up and narrows to Integer, so 1.2 gives 2 and -1.2 gives -1. The argument must
	 * already be a Number; strings are not converted.
	 */
	public static class FncCeil extends XEMacroFunction
	{
		public FncCeil(Object[] params)
		{
			super(params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				Number val = (Number)getParamValue(0, ns);
				return new Integer((int)Math.ceil(val.doubleValue()));
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	/**
	 * Rounds down and narrows to Integer, so 1.8 gives 1 and -1.2 gives -2.
	 */
	public static class FncFloor extends XEMacroFunction
	{
		public FncFloor(Object[] params)
		{
			super(params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				Number val = (Number)getParamValue(0, ns);
				return new Integer((int)Math.floor(val.doubleValue()));
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	/**
	 * Math.round rounds halves upward, so 2.5 gives 3 and -2.5 gives -2; the result is then
	 * narrowed to Integer.
	 */
	public static class FncRound extends XEMacroFunction
	{
		public FncRound(Object[] params)
		{
			super(params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				Number val = (Number)getParamValue(0, ns);
				return new Integer((int)Math.round(val.doubleValue()));
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	/**
	 * Binary arithmetic node built by the operator processers in XECalcProcFactory. Integer
	 * arithmetic is used only when both operands are Integer, and any other pair of Numbers is
	 * computed in double. Because literals are Doubles, to_int("7") / 2 gives 3.5, while
	 * to_int("7") / to_int("2") gives 3.
	 */
	public static class FncCalc extends XEMacroFunction
	{
		public static final int CT_ADD = 0;
		public static final int CT_SUB = 1;
		public static final int CT_MUL = 2;
		public static final int CT_DIV = 3;
		/**
		 * Remainder, used for the % operator: 7 % 3 gives 1 and -7 % 3 gives -1.
		 */
		public static final int CT_SUP = 4;
		int type = CT_ADD;
		
		public FncCalc(int type, Object[] params)
		{
			super(params);
			this.type = type;
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				Object obj1 = getParamValue(0, ns);
				Object obj2 = getParamValue(1, ns);
				// Integer division or remainder by zero throws ArithmeticException here, which is
				// wrapped; the double branch below yields Infinity or NaN instead.
				if ( obj1 instanceof Integer && obj2 instanceof Integer )
				{	
					int ival1 = (Integer)obj1;
					int ival2 = (Integer)obj2;
					if ( type == CT_ADD )
						return new Integer(ival1+ival2);
					else if ( type == CT_SUB )
						return new Integer(ival1-ival2);
					else if ( type == CT_MUL )
						return new Integer(ival1*ival2);
					else if ( type == CT_DIV )
						return new Integer(ival1/ival2);
					else if ( type == CT_SUP )
						return new Integer(ival1%ival2);
					else
						return null;
				}
				double dval1=0,dval2=0;
				// Operands that are not Numbers fail these casts and are wrapped. FncCompare
				// reaches this path for values of differing classes.
				dval1 = ((Number)obj1).doubleValue();
				dval2 = ((Number)obj2).doubleValue();
				if ( type == CT_ADD )
					return new Double(dval1+dval2);
				else if ( type == CT_SUB )
					return new Double(dval1-dval2);
				else if ( type == CT_MUL )
					return new Double(dval1*dval2);
				else if ( type == CT_DIV )
					return new Double(dval1/dval2);
				else if ( type == CT_SUP )
					return new Double(dval1%dval2);
				else
					return null;
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	/**
	 * null(): evaluates to null. Examples are a foreach body whose result should be dropped, or
	 * the argument to datetime to get the current time.
	 */
	public static class FncNull extends XEMacroFunction
	{
		public FncNull()
		{
			super(null);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			return null;
		}
	}
	/**
	 * if_else(cond, then, else): only the chosen branch is evaluated, because getParamValue runs a
	 * node only when asked, so side effects such as set_field in the other branch do not happen. A
	 * condition that is not a Boolean, or is null, throws and is wrapped.
	 */
	public static class FncIfElse extends XEMacroFunction
	{
		public FncIfElse(Object[] params)
		{
			super(params);
		}

		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				Boolean chk = (Boolean)getParamValue(0, ns);
				if ( chk )
					return getParamValue(1,ns);
				return getParamValue(2,ns);
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
			
		}
		
	}
	/**
	 * Both operands are evaluated before combining, so there is no short-circuit: the second runs
	 * even when the first is true. A null operand throws on unboxing.
	 */
	public static class FncLogicOr extends XEMacroFunction
	{
		public FncLogicOr(Object[] params)
		{
			super(params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				Boolean b1 = (Boolean)getParamValue(0,ns);
				Boolean b2 = (Boolean)getParamValue(1,ns);
				if ( b1 || b2 ) return new Boolean(true);
				return new Boolean(false);
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	/**
	 * Evaluated like or: both sides always run before && is applied.
	 */
	public static class FncLogicAnd extends XEMacroFunction
	{
		public FncLogicAnd(Object[] params)
		{
			super(params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				Boolean b1 = (Boolean)getParamValue(0,ns);
				Boolean b2 = (Boolean)getParamValue(1,ns);
				if ( b1 && b2 ) return new Boolean(true);
				return new Boolean(false);
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	/**
	 * Returns the autoboxed negation; a null operand throws and is wrapped.
	 */
	public static class FncLogicNot extends XEMacroFunction
	{
		public FncLogicNot(Object[] params)
		{
			super(params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				Boolean b1 = (Boolean)getParamValue(0,ns);
				return !b1;
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	/**
	 * Leaf for the true and false literals.
	 */
	public static class FncStaticBool extends XEMacroFunction
	{
		Boolean bval = new Boolean(true);
		public FncStaticBool(boolean bool) 
		{
			super(null);
			bval = new Boolean(bool);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				return bval;
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	/**
	 * Uses the default locale's case rules, as to_lower below does.
	 */
	public static class FncStrToUpper extends XEMacroFunction
	{
		public FncStrToUpper(Object[] params)
		{
			super(params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				String v1 = getParamValue(0,ns).toString();
				return v1.toUpperCase();
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	public static class FncStrToLower extends XEMacroFunction
	{
		public FncStrToLower(Object[] params)
		{
			super(params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				String v1 = getParamValue(0,ns).toString();
				return v1.toLowerCase();
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	/**
	 * compare(a, b) returns an Integer whose sign orders a against b. Values of the same class
	 * that are Comparable use compareTo, so strings can differ by more than one: "a" against "c"
	 * gives -2. Otherwise it subtracts through FncCalc with CT_SUB and maps a double difference to
	 * -1, 0 or 1, so to_int("3") against 2.5 gives 0.5 and then 1.
	 */
	public static class FncCompare extends FncCalc
	{
		public FncCompare(Object[] params)
		{
			super(CT_SUB,params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				Object v1 = getParamValue(0,ns);
				Object v2 = getParamValue(1,ns);
				if ( v1.getClass().equals(v2.getClass()) && (v1 instanceof Comparable))
				{
					return new Integer(((Comparable)v1).compareTo(v2));
				}
				// super.execute evaluates both arguments a second time. A String against a Number
				// fails the Number cast inside and is wrapped.
				Object robj = super.execute(ns);
				// An Integer difference passes through unchanged, for example 5 against 2 gives 3
				// rather than 1, so callers test only the sign.
				if ( robj instanceof Integer ) return robj;
				if ( robj instanceof Double )
				{
					double dval = (Double)robj;
					if ( dval > 0 ) return new Integer(1);
					if ( dval == 0 ) return new Integer(0);
					return new Integer(-1);
				}
				else
				{
					throw new XEMacroException(this,"invalid parameter_type(p1:"+v1+",p2:"+v2+")");
				}
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	/**
	 * Used by bellow, boe, aoe and above: tests the sign from FncCompare against the chosen
	 * relation and returns a Boolean. The relation lives in its own private type field, while
	 * FncCalc's type stays CT_SUB as set through FncCompare's constructor, so the subtraction is
	 * unaffected.
	 */
	public static class FncCompare2 extends FncCompare
	{
		public static final int CT_BELLOW = 0;
		public static final int CT_BELLOW_OR_EQUAL = 1;
		public static final int CT_EQUAL = 2;
		public static final int CT_ABOVE_OR_EQUAL = 3;
		public static final int CT_ABOVE = 4 ;
		private int type;
		
		public FncCompare2(int type, Object[] params)
		{
			super(params);
			this.type = type;
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			// Not inside a try, because super.execute already wraps its failures in
			// XEMacroException.
			Integer rslt = (Integer)super.execute(ns);
			int ival = rslt.intValue();
			if ( type == CT_BELLOW && ival < 0 ) return new Boolean(true);
			if ( type == CT_BELLOW_OR_EQUAL && ival <= 0 ) return new Boolean(true);
			if ( type == CT_EQUAL && ival == 0 ) return new Boolean(true);
			if ( type == CT_ABOVE_OR_EQUAL && ival >= 0 ) return new Boolean(true);
			if ( type == CT_ABOVE && ival > 0 ) return new Boolean(true);
			return new Boolean(false);
		}
	}
	/**
	 * Adds each element as a double, so the result is always a Double: Integers 1 and 2 give 3.0,
	 * and an empty set gives 0.0. Elements must be Double or Integer; anything else, null
	 * included, fails the cast and is wrapped.
	 */
	public static class FncSum extends XEMacroFunction
	{
		public FncSum(Object[] params)
		{
			super(params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				IValueset vs = (IValueset)getParamValue(0,ns);
				// Resets first because an earlier reader may have left the shared cursor anywhere.
				vs.reset();
				double dsum = 0;
				while ( vs.hasMore() )
				{
					Object v = vs.next();
					if ( v instanceof Double )
					{	
						dsum += ((Double)v).doubleValue();
					}
					else
					{
						dsum += ((Integer)v).intValue();
					}
				}
				return new Double(dsum);
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	/**
	 * Uses count when the set knows its own size, which a Valueset always does.
	 */
	public static class FncCountVs extends XEMacroFunction
	{
		public FncCountVs(Object[] params)
		{
			super(params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				IValueset vs = (IValueset)getParamValue(0,ns);
				int cnt = vs.count();
				// A negative count means unknown, so the set is counted by reading to the end.
				// That leaves the cursor exhausted for the next reader until it resets.
				if ( cnt < 0 )
				{	
					cnt = 0;
					vs.reset();
					while ( vs.hasMore() )
					{
						vs.next();
						cnt++;
					}
					return new Integer(cnt);
				}
				else
					return new Integer(cnt);
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	/**
	 * el(set, index) with a zero-based index: the loop reads index+1 elements and returns the last
	 * one, so index 2 gives the third. An index past the end gives null, a negative index skips
	 * the loop and also gives null, and a Double index is truncated.
	 */
	public static class FncElementAtVs extends XEMacroFunction
	{
		public FncElementAtVs(Object[] params)
		{
			super(params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				IValueset vs = (IValueset)getParamValue(0,ns);
				Number idx = (Number)getParamValue(1,ns);
				vs.reset();
				Object ret = null;
				for ( int i = 0 ; i <= idx.intValue() ; i++)
				{
					if ( !vs.hasMore() ) return null;
					ret = vs.next();
				}
				return ret;
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	
	/**
	 * Expects an XETreeNode whose user object is an XENodeData, and returns the default node name
	 * of that data's template.
	 */
	public static class FncGetNodeTypeName extends XEMacroFunction
	{
		public FncGetNodeTypeName(Object[] params)
		{
			super(params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				XETreeNode node = (XETreeNode)getParamValue(0, ns);
				XENodeData nd = (XENodeData)node.getUserObject();
				return nd.getTemplate().getDefaultNodeName();
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	/**
	 * get_field(node, id): a numeric id picks a field by its truncated position in getFieldNames,
	 * so 1.7 reads the second field; any other id is looked up by its string form. Double is
	 * checked because parsed literals are Doubles, and other Number types take the name path.
	 */
	public static class FncGetXENodeField extends XEMacroFunction
	{
		public FncGetXENodeField(Object[] params)
		{
			super(params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				XETreeNode node = (XETreeNode)getParamValue(0, ns);
				XENodeData nd = (XENodeData)node.getUserObject();
				Object id = getParamValue(1, ns);
				if ( id instanceof Integer || id instanceof Double )
				{
					int idx = ((Number)id).intValue();
					return nd.get((String)nd.getFieldNames().elementAt(idx));
				}
				return nd.get(id.toString());
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	/**
	 * set_field(node, id, value) follows the same id rules as get_field. The value is always
	 * stored as its string form, so 5 is stored as "5.0", and that string is returned.
	 */
	public static class FncSetXENodeField extends XEMacroFunction
	{
		public FncSetXENodeField(Object[] params)
		{
			super(params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				XETreeNode node = (XETreeNode)getParamValue(0, ns);
				Object id = getParamValue(1, ns);
				String value = getParamValue(2,ns).toString();
				XENodeData nd = (XENodeData)node.getUserObject();
				if ( id instanceof Integer || id instanceof Double )
				{
					int idx = ((Number)id).intValue();
					nd.set((String)nd.getFieldNames().elementAt(idx),value);
					return value;
				}
				nd.set(id.toString(),value);
				return value;
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	/**
	 * Checks by name only. A numeric id is not turned into a position, so 1 is tested as the name
	 * "1.0".
	 */
	public static class FncIsFieldExist extends XEMacroFunction
	{
		public FncIsFieldExist(Object[] params)
		{
			super(params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				XETreeNode node = (XETreeNode)getParamValue(0, ns);
				Object id = getParamValue(1, ns);
				XENodeData nd = (XENodeData)node.getUserObject();
				if ( nd.exists(id.toString()) ) return new Boolean(true);
				return new Boolean(false);
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	/**
	 * Returns the count as an Integer, so it feeds the Integer branch of FncCalc when paired with
	 * another Integer.
	 */
	public static class FncGetXENodeFieldCount extends XEMacroFunction
	{
		public FncGetXENodeFieldCount(Object[] params)
		{
			super(params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				XETreeNode node = (XETreeNode)getParamValue(0, ns);
				XENodeData nd = (XENodeData)node.getUserObject();
				return new Integer(nd.getFieldCount());
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	/**
	 * Copies the names into a new Valueset, so fields added to the node later do not appear in
	 * this result.
	 */
	public static class FncGetXENodeFieldNames extends XEMacroFunction
	{
		public FncGetXENodeFieldNames(Object[] params)
		{
			super(params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				XETreeNode node = (XETreeNode)getParamValue(0, ns);
				XENodeData nd = (XENodeData)node.getUserObject();
				Valueset vs = new Valueset();
				Vector<String> names = nd.getFieldNames();
				for ( int i = 0 ; i < names.size() ; i++)
				{
					vs.addValue(names.elementAt(i));
				}
				return vs;
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	/**
	 * Values come in the same order as field_names, so el(field_names(n), i) and
	 * el(field_values(n), i) belong to the same field.
	 */
	public static class FncGetXENodeFieldValues extends XEMacroFunction
	{
		public FncGetXENodeFieldValues(Object[] params)
		{
			super(params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				XETreeNode node = (XETreeNode)getParamValue(0, ns);
				XENodeData nd = (XENodeData)node.getUserObject();
				Valueset vs = new Valueset();
				Vector<String> names = nd.getFieldNames();
				for ( int i = 0 ; i < names.size() ; i++)
				{
					vs.addValue(nd.get(names.elementAt(i)));
				}
				return vs;
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	/**
	 * Direct children only, in child order; XENodeValueset covers a whole subtree instead.
	 */
	public static class FncGetXENodeChildNodes extends XEMacroFunction
	{
		public FncGetXENodeChildNodes(Object[] params)
		{
			super(params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				XETreeNode node = (XETreeNode)getParamValue(0, ns);
				Valueset vs = new Valueset();
				int cnt = node.getChildCount();
				for ( int i = 0 ; i < cnt ; i++)
				{
					vs.addValue(node.getChildAt(i));
				}
				return vs;
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	/**
	 * Reads the checkable flag from the node's XENodeData as a Boolean.
	 */
	public static class FncIsXENodeCheckable extends XEMacroFunction
	{
		public FncIsXENodeCheckable(Object[] params)
		{
			super(params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				XETreeNode node = (XETreeNode)getParamValue(0, ns);
				XENodeData nd = (XENodeData)node.getUserObject();
				return new Boolean(nd.isCheckable());
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	
	/**
	 * xpath(element, expression): the first argument must be a DOM Element. When nothing matches,
	 * the result is null rather than an empty Valueset, so count, sum or foreach applied to it
	 * fail and are wrapped.
	 */
	public static class FncXpathExecute extends XEMacroFunction
	{
		public FncXpathExecute(Object[] params)
		{
			super(params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				Element ele = (Element)getParamValue(0, ns);
				String exp = getParamValue(1, ns).toString();
				NodeList nodes = XmlDocument.select(ele, exp);
				if ( nodes == null || nodes.getLength() == 0 ) return null;
				Valueset vs = new Valueset();
				for ( int i = 0 ; i < nodes.getLength() ; i++)
				{
					vs.addValue(nodes.item(i));
				}
				return vs;
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	/**
	 * Returns the DOM text content of the node, which for an element includes the text of all its
	 * descendants.
	 */
	public static class FncXmlGetText extends XEMacroFunction
	{
		public FncXmlGetText(Object[] params)
		{
			super(params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				Node node = (Node)getParamValue(0, ns);
				return node.getTextContent();
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	/**
	 * Returns the DOM node name, such as the tag name of an element or #text for a text node.
	 */
	public static class FncXmlGetName extends XEMacroFunction
	{
		public FncXmlGetName(Object[] params)
		{
			super(params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				Node node = (Node)getParamValue(0, ns);
				return node.getNodeName();
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	
	/**
	 * datetime(x): a null argument gives the current time, a String is parsed with the fixed
	 * pattern below, and any other type gives null. Text that does not match the pattern throws
	 * ParseException, which is wrapped.
	 */
	public static class FncTime extends XEMacroFunction
	{
		public FncTime(Object[] params)
		{
			super(params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				Object obj = getParamValue(0, ns);
				if ( obj == null ) 
				{	
					Calendar cal = Calendar.getInstance();
					return cal.getTime();
				}
				if ( obj instanceof String )
				{
					// Pattern: four-digit year, month and day separated by slashes, then 24-hour
					// time with seconds; parsed in the default time zone.
					SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					return fmt.parse((String)obj);
				}
				return null;
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	/**
	 * to_date_str(date, pattern) formats with a SimpleDateFormat pattern from the second argument,
	 * so "HH:mm" gives hours and minutes. The pattern must be a String, or the cast fails and is
	 * wrapped.
	 */
	public static class FncToDateTimeStr extends XEMacroFunction
	{
		public FncToDateTimeStr(Object[] params)
		{
			super(params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				Date dt = (Date)getParamValue(0,ns);
				String fmt_str = (String)getParamValue(1,ns);
				SimpleDateFormat fmt = new SimpleDateFormat(fmt_str);
				return fmt.format(dt);
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	/**
	 * get_date_field reads fields in the default time zone. month adds 1 because Calendar months
	 * start at 0, so January gives 1; day_of_week follows Calendar, where Sunday is 1. An unknown
	 * field name throws inside the try and is wrapped once more, and getDeepestErrMsg still
	 * returns the unsupported-field text.
	 */
	public static class FncGetDateField extends XEMacroFunction
	{
		public FncGetDateField(Object[] params)
		{
			super(params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				Date date = (Date)getParamValue(0,ns);
				String fld = getParamValue(1,ns).toString();
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				if ( fld.equals("year") )
					return new Integer(cal.get(Calendar.YEAR));
				else if ( fld.equals("month") )
					return new Integer(cal.get(Calendar.MONTH)+1);
				else if ( fld.equals("day") )
					return new Integer(cal.get(Calendar.DAY_OF_MONTH));
				else if ( fld.equals("hour") )
					return new Integer(cal.get(Calendar.HOUR_OF_DAY));
				else if ( fld.equals("minute") )
					return new Integer(cal.get(Calendar.MINUTE));
				else if ( fld.equals("second") )
					return new Integer(cal.get(Calendar.SECOND));
				else if ( fld.equals("day_of_year") )
					return new Integer(cal.get(Calendar.DAY_OF_YEAR));
				else if ( fld.equals("day_of_week") )
					return new Integer(cal.get(Calendar.DAY_OF_WEEK));
				else
					throw new XEMacroException(this,"unsupported field name["+fld+"]");
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	/**
	 * set_date_field(date, field, value) returns a new Date with one field changed. The input Date
	 * is not modified, because only the Calendar holding its time is set. month subtracts 1 to
	 * match Calendar's zero-based months, and the default lenient calendar rolls out-of-range
	 * values into neighbouring fields.
	 */
	public static class FncSetDateField extends XEMacroFunction
	{
		public FncSetDateField(Object[] params)
		{
			super(params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				Date date = (Date)getParamValue(0,ns);
				String fld = getParamValue(1,ns).toString();
				Object val = getParamValue(2,ns);
				int value = 0;
				// Checked explicitly so that a string value fails with this message rather than a
				// cast error; the value is truncated to int.
				if ( !(val instanceof Number) ) throw new XEMacroException(this,"invalid parameter type");
				value = ((Number)val).intValue();
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				if ( fld.equals("year") )
					cal.set(Calendar.YEAR,value);
				else if ( fld.equals("month") )
					cal.set(Calendar.MONTH,value-1);
				else if ( fld.equals("day") )
					cal.set(Calendar.DAY_OF_MONTH,value);
				else if ( fld.equals("hour") )
					cal.set(Calendar.HOUR_OF_DAY,value);
				else if ( fld.equals("minute") )
					cal.set(Calendar.MINUTE,value);
				else if ( fld.equals("second") )
					cal.set(Calendar.SECOND,value);
				else if ( fld.equals("day_of_year") )
					cal.set(Calendar.DAY_OF_YEAR,value);
				else if ( fld.equals("day_of_week") )
					cal.set(Calendar.DAY_OF_WEEK,value);
				else
					throw new XEMacroException(this,"invalid field name");
				return cal.getTime();
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
	}
	/**
	 * set_datetime(date, year, month, day, hour, minute, second): each negative argument keeps
	 * that field and any other value sets it, so (d, -1, -1, -1, 0, 0, 0) keeps the date and moves
	 * the time to 00:00:00. Milliseconds stay as they were, and month is one-based as in
	 * set_date_field.
	 */
	public static class FncSetTime extends XEMacroFunction
	{
		public FncSetTime(Object[] params)
		{
			super(params);
		}
		@Override
		public Object execute(XEMacroNamespace ns) throws XEMacroException
		{
			try
			{
				Date dt = (Date)getParamValue(0, ns);
				Number year = (Number)getParamValue(1, ns);
				Number month= (Number)getParamValue(2, ns);
				Number day  = (Number)getParamValue(3, ns);
				Number hour  = (Number)getParamValue(4, ns);
				Number min = (Number)getParamValue(5, ns);
				Number sec = (Number)getParamValue(6, ns);

				Calendar c = Calendar.getInstance();
				c.setTime(dt);
				if ( year.intValue() >= 0 )
					c.set(Calendar.YEAR, year.intValue());
				if ( month.intValue() >= 0 )
					c.set(Calendar.MONTH, month.intValue()-1);
				if ( day.intValue() >= 0 )
					c.set(Calendar.DATE, day.intValue());
				if ( hour.intValue() >= 0 )
					c.set(Calendar.HOUR_OF_DAY, hour.intValue());
				if ( min.intValue() >= 0 )
					c.set(Calendar.MINUTE, min.intValue());
				if ( sec.intValue() >= 0 )
					c.set(Calendar.SECOND, sec.intValue());
				return c.getTime();
			}
			catch(Exception e)
			{
				throw new XEMacroException(this,e);
			}
		}
		
	}
	
	/**
	 * Supplies the operator processers that the calculator grammar calls once it has matched an
	 * operator and its operands. Each binary processer pops the right operand first, because it
	 * was pushed last, so a - b becomes FncCalc(CT_SUB, {a, b}).
	 */
	public static class XECalcProcFactory implements ICalcProcesserFactory 
	{

		@Override
		public Processer getDivProcesser()
		{
			return new Processer()
			{

				@Override
				public boolean process(TokenAssembly in)
				{
					Object arg2 = in.pop();
					Object arg1 = in.pop();
					in.push(new FncCalc(FncCalc.CT_DIV, new Object[]{arg1,arg2}));
					return true;
				}
				
			};
		}

		@Override
		public Processer getMinusProcesser()
		{
			return new Processer()
			{
				@Override
				public boolean process(TokenAssembly in)
				{
					Object arg2 = in.pop();
					Object arg1 = in.pop();
					in.push(new FncCalc(FncCalc.CT_SUB, new Object[]{arg1,arg2}));
					return true;
				}
			};
		}

		@Override
		public Processer getMinusValueProcesser()
		{
			return new Processer()
			{
				@Override
				public boolean process(TokenAssembly in)
				{
					// Unary minus becomes a multiplication by an Integer -1. A literal operand is
					// a Double, so the double branch gives a Double; an Integer operand such as
					// to_int("3") stays Integer and gives -3.
					Object arg1 = in.pop();
					in.push(new FncCalc(FncCalc.CT_MUL, new Object[]{arg1,new FncStaticNumber(-1)}));
					return true;
				}
			};
		}

		@Override
		public Processer getMulProcesser()
		{
			return new Processer()
			{
				@Override
				public boolean process(TokenAssembly in)
				{
					Object arg2 = in.pop();
					Object arg1 = in.pop();
					in.push(new FncCalc(FncCalc.CT_MUL, new Object[]{arg1,arg2}));
					return true;
				}
			};
		}

		@Override
		public Processer getPlusProcesser()
		{
			return new Processer()
			{
				@Override
				public boolean process(TokenAssembly in)
				{
					Object arg2 = in.pop();
					Object arg1 = in.pop();
					in.push(new FncCalc(FncCalc.CT_ADD, new Object[]{arg1,arg2}));
					return true;
				}
			};
		}

		@Override
		public Processer getSurplusProcesser()
		{
			return new Processer()
			{
				@Override
				public boolean process(TokenAssembly in)
				{
					Object arg2 = in.pop();
					Object arg1 = in.pop();
					in.push(new FncCalc(FncCalc.CT_SUP, new Object[]{arg1,arg2}));
					return true;
				}
			};
		}
		
	};
	
	/**
	 * Grammar state shared by all callers: calc_parser is built once and reused, and functions is
	 * the list of operand alternatives that createFunctionsParser fills.
	 */
	private static Parser macro_parser = null;
	private static Selection functions = new Selection();
	private static Parser calc_parser= null;
	
	public static void createMacroParser()
	{
		if ( macro_parser != null ) return;
		
	}
	/**
	 * Builds the grammar on the first call and returns the cached parser afterwards. calc_parser
	 * is assigned before createFunctionsParser runs because each function's argument parser is
	 * calc_parser itself, which lets arguments be full expressions with nested calls. The
	 * functions selection is handed to the creator first and filled afterwards, so the creator
	 * receives that object before its alternatives exist.
	 */
	public static Parser createCalcParser()
	{
		if (calc_parser != null ) return calc_parser;
		// A fresh named selection replaces the initial one, and every alternative is then added to
		// the object the creator was given.
		functions = new Selection("functions");
		calc_parser= CalcParserCreator.getCalcParser(functions, new XECalcProcFactory());
		createFunctionsParser();
		return calc_parser;
	}
	/**
	 * Builds the grammar name ( p , p , ... ) with param_cnt copies of param_parser separated by
	 * commas; with 0 it matches name ( ). The argument results are left on the assembly stack in
	 * source order for the processer set on the returned sequence.
	 */
	private static Parser makeFuncParser(String name, Parser param_parser, int param_cnt)
	{
		Sequence p = new Sequence(name);
		p.add(new Literal(name));
		p.add(new Symbol("("));
		for ( int i = 0 ; i < param_cnt ; i++ )
		{
			if ( i != 0 ) p.add(new Symbol(","));
			p.add(param_parser);
		}
		p.add(new Symbol(")"));
		return p;
	}
	/**
	 * Adds every operand form to functions: numbers, quoted strings, true and false, and one named
	 * call per macro function. Each processer pops its arguments last-first and pushes one
	 * XEMacroFunction node, so a parse leaves a single tree on the stack. createCalcParser calls
	 * this after assigning calc_parser; called before that, every argument parser here would be
	 * null, and each further call adds every alternative again.
	 */
	public static Parser createFunctionsParser()
	{
		
		Num num = new Num();
		num.setProcesser(new Processer(){

			@Override
			public boolean process(TokenAssembly in)
			{
				Token tok = (Token)in.pop();
				// dVal is used for every number token, so even 2 becomes a Double constant.
				in.push(new FncStaticNumber(tok.dVal));
				return true;
			}
			
		});
		functions.add(num);
		QuotedString qstr = new QuotedString();
		qstr.setProcesser(new Processer(){

			@Override
			public boolean process(TokenAssembly in)
			{
				Token tok = (Token)in.pop();
				in.push(new FncStaticString(tok.str));
				return true;
			}
			
		});
		functions.add(qstr);
		
		Literal bp = new Literal("true");
		bp.setProcesser(new Processer(){

			@Override
			public boolean process(TokenAssembly in)
			{
				in.push(new FncStaticBool(true));
				return true;
			}} );
		functions.add(bp);
		Literal bp1 = new Literal("false");
		bp1.setProcesser(new Processer(){

			@Override
			public boolean process(TokenAssembly in)
			{
				in.push(new FncStaticBool(false));
				return true;
			}} );
		functions.add(bp1);

		// Arguments are parsed with calc_parser, so calls and arithmetic nest freely, for example
		// contains(concat(a, b), "x").
		Parser fnc = makeFuncParser("contains", calc_parser, 2);
		fnc.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg2 = in.pop();
				Object arg1 = in.pop();
				in.push(new FncStrContains(new Object[]{arg1,arg2}));
				return true;
			}});
		functions.add(fnc);
		Parser fnc1 = makeFuncParser("concat", calc_parser, 2);
		fnc1.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg2 = in.pop();
				Object arg1 = in.pop();
				in.push(new FncStrConcat(new Object[]{arg1,arg2}));
				return true;
			}});
		functions.add(fnc1);
		Parser fnc2 = makeFuncParser("substring",calc_parser, 3);
		fnc2.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				// Three-argument processers pop in reverse order: arg3 is the last argument
				// written in the source.
				Object arg3 = in.pop();
				Object arg2 = in.pop();
				Object arg1 = in.pop();
				in.push(new FncSubString(new Object[]{arg1,arg2,arg3}));
				return true;
			}});
		functions.add(fnc2);
		Parser fnc3 = makeFuncParser("to_number", calc_parser, 1);
		fnc3.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg1 = in.pop();
				in.push(new FncToNumber(new Object[]{arg1}));
				return true;
			}});
		functions.add(fnc3);
		Parser fnc4 = makeFuncParser("to_int", calc_parser, 1);
		fnc4.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg1 = in.pop();
				in.push(new FncToInt(new Object[]{arg1}));
				return true;
			}});
		functions.add(fnc4);
		Parser fnc5 = makeFuncParser("to_bool", calc_parser, 1);
		fnc5.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg1 = in.pop();
				in.push(new FncToBool(new Object[]{arg1}));
				return true;
			}});
		functions.add(fnc5);
		Parser fnc6 = makeFuncParser("to_string", calc_parser, 1);
		fnc6.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg1 = in.pop();
				in.push(new FncToString(new Object[]{arg1}));
				return true;
			}});
		functions.add(fnc6);
		Parser fnc7 = makeFuncParser("ceil", calc_parser, 1);
		fnc7.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg1 = in.pop();
				in.push(new FncCeil(new Object[]{arg1}));
				return true;
			}});
		functions.add(fnc7);
		Parser fnc8 = makeFuncParser("floor", calc_parser, 1);
		fnc8.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg1 = in.pop();
				in.push(new FncFloor(new Object[]{arg1}));
				return true;
			}});
		functions.add(fnc8);
		Parser fnc9 = makeFuncParser("round", calc_parser, 1);
		fnc9.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg1 = in.pop();
				in.push(new FncRound(new Object[]{arg1}));
				return true;
			}});
		functions.add(fnc9);
		Parser fnc10 = makeFuncParser("equals", calc_parser, 2);
		fnc10.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg2 = in.pop();
				Object arg1 = in.pop();
				in.push(new FncEquals(new Object[]{arg1,arg2}));
				return true;
			}}
		);
		functions.add(fnc10);
		Parser fnc11 = makeFuncParser("param", calc_parser, 1);
		fnc11.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg1 = in.pop();
				in.push(new FncGetParam(new Object[]{arg1}));
				return true;
			}}
		);
		functions.add(fnc11);
		// Zero-argument calls such as current() and null() still need their parentheses.
		Parser fnc12 = makeFuncParser("current", calc_parser, 0);
		fnc12.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				in.push(new FncCurrent());
				return true;
			}}
		);
		functions.add(fnc12);
		Parser fnc13= makeFuncParser("null",calc_parser,0);
		fnc13.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				in.push(new FncNull());
				return true;
			}}
		);
		functions.add(fnc13);
		// The body argument is parsed into a node like any other and stays unevaluated until
		// FncForeach runs it for each element.
		Parser fnc14= makeFuncParser("foreach",calc_parser,2);
		fnc14.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg2 = in.pop();
				Object arg1 = in.pop();
				in.push(new FncForeach(new Object[]{arg1,arg2}));
				return true;
			}}
		);
		functions.add(fnc14);
		// All three arguments become nodes, but FncIfElse evaluates the condition and only one of
		// the two branches.
		Parser fnc15= makeFuncParser("if_else",calc_parser,3);
		fnc15.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg3 = in.pop();
				Object arg2 = in.pop();
				Object arg1 = in.pop();
				in.push(new FncIfElse(new Object[]{arg1,arg2,arg3}));
				return true;
			}}
		);
		functions.add(fnc15);
		Parser fnc16= makeFuncParser("or",calc_parser,2);
		fnc16.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg2 = in.pop();
				Object arg1 = in.pop();
				in.push(new FncLogicOr(new Object[]{arg1,arg2}));
				return true;
			}}
		);
		functions.add(fnc16);
		Parser fnc17= makeFuncParser("and",calc_parser,2);
		fnc17.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg2 = in.pop();
				Object arg1 = in.pop();
				in.push(new FncLogicAnd(new Object[]{arg1,arg2}));
				return true;
			}}
		);
		functions.add(fnc17);
		Parser fnc18= makeFuncParser("not",calc_parser,1);
		fnc18.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg1 = in.pop();
				in.push(new FncLogicNot(new Object[]{arg1}));
				return true;
			}}
		);
		functions.add(fnc18);
		Parser fnc19= makeFuncParser("to_upper", calc_parser, 1);
		fnc19.setProcesser(new Processer()
		{
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg1 = in.pop();
				in.push(new FncStrToUpper(new Object[]{arg1}));
				return true;
			}
		});
		functions.add(fnc19);
		Parser fnc20= makeFuncParser("to_lower", calc_parser, 1);
		fnc20.setProcesser(new Processer()
		{
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg1 = in.pop();
				in.push(new FncStrToLower(new Object[]{arg1}));
				return true;
			}
		});
		functions.add(fnc20);
		Parser fnc21 = makeFuncParser("compare", calc_parser, 2);
		fnc21.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg2 = in.pop();
				Object arg1 = in.pop();
				in.push(new FncCompare(new Object[]{arg1,arg2}));
				return true;
			}}
		);
		functions.add(fnc21);
		// bellow, boe, aoe and above all build FncCompare2 and differ only in the relation
		// constant.
		Parser fnc22 = makeFuncParser("bellow", calc_parser, 2);
		fnc22.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg2 = in.pop();
				Object arg1 = in.pop();
				in.push(new FncCompare2(FncCompare2.CT_BELLOW, new Object[]{arg1,arg2}));
				return true;
			}}
		);
		functions.add(fnc22);
		Parser fnc23 = makeFuncParser("boe", calc_parser, 2);
		fnc23.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg2 = in.pop();
				Object arg1 = in.pop();
				in.push(new FncCompare2(FncCompare2.CT_BELLOW_OR_EQUAL, new Object[]{arg1,arg2}));
				return true;
			}}
		);
		functions.add(fnc23);
		Parser fnc24 = makeFuncParser("aoe", calc_parser, 2);
		fnc24.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg2 = in.pop();
				Object arg1 = in.pop();
				in.push(new FncCompare2(FncCompare2.CT_ABOVE_OR_EQUAL, new Object[]{arg1,arg2}));
				return true;
			}}
		);
		functions.add(fnc24);
		Parser fnc25 = makeFuncParser("above", calc_parser, 2);
		fnc25.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg2 = in.pop();
				Object arg1 = in.pop();
				in.push(new FncCompare2(FncCompare2.CT_ABOVE, new Object[]{arg1,arg2}));
				return true;
			}}
		);
		functions.add(fnc25);
		Parser fnc26 = makeFuncParser("sum", calc_parser, 1);
		fnc26.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg1 = in.pop();
				in.push(new FncSum(new Object[]{arg1}));
				return true;
			}}
		);
		functions.add(fnc26);
		Parser fnc27 = makeFuncParser("count", calc_parser, 1);
		fnc27.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg1 = in.pop();
				in.push(new FncCountVs(new Object[]{arg1}));
				return true;
			}}
		);
		functions.add(fnc27);
		// el takes the set first and the zero-based index second.
		Parser fnc28 = makeFuncParser("el", calc_parser, 2);
		fnc28.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg2 = in.pop();
				Object arg1 = in.pop();
				in.push(new FncElementAtVs(new Object[]{arg1,arg2}));
				return true;
			}}
		);
		functions.add(fnc28);
		Parser fnc29 = makeFuncParser("get_node_type", calc_parser, 1);
		fnc29.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg1 = in.pop();
				in.push(new FncGetNodeTypeName(new Object[]{arg1}));
				return true;
			}}
		);
		functions.add(fnc29);
		Parser fnc30 = makeFuncParser("get_field", calc_parser, 2);
		fnc30.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg2 = in.pop();
				Object arg1 = in.pop();
				in.push(new FncGetXENodeField(new Object[]{arg1,arg2}));
				return true;
			}}
		);
		functions.add(fnc30);
		Parser fnc31 = makeFuncParser("set_field", calc_parser, 3);
		fnc31.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg3 = in.pop();
				Object arg2 = in.pop();
				Object arg1 = in.pop();
				in.push(new FncSetXENodeField(new Object[]{arg1,arg2,arg3}));
				return true;
			}}
		);
		functions.add(fnc31);
		Parser fnc32 = makeFuncParser("is_field_exists", calc_parser, 2);
		fnc32.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg2 = in.pop();
				Object arg1 = in.pop();
				in.push(new FncIsFieldExist(new Object[]{arg1,arg2}));
				return true;
			}}
		);
		functions.add(fnc32);
		Parser fnc33 = makeFuncParser("field_count", calc_parser, 1);
		fnc33.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg1 = in.pop();
				in.push(new FncGetXENodeFieldCount(new Object[]{arg1}));
				return true;
			}}
		);
		functions.add(fnc33);
		Parser fnc34 = makeFuncParser("field_names", calc_parser, 1);
		fnc34.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg1 = in.pop();
				in.push(new FncGetXENodeFieldNames(new Object[]{arg1}));
				return true;
			}}
		);
		functions.add(fnc34);
		Parser fnc35 = makeFuncParser("field_values", calc_parser, 1);
		fnc35.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg1 = in.pop();
				in.push(new FncGetXENodeFieldValues(new Object[]{arg1}));
				return true;
			}}
		);
		functions.add(fnc35);
		Parser fnc36 = makeFuncParser("child_nodes", calc_parser, 1);
		fnc36.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg1 = in.pop();
				in.push(new FncGetXENodeChildNodes(new Object[]{arg1}));
				return true;
			}}
		);
		functions.add(fnc36);
		Parser fnc37 = makeFuncParser("is_checkable", calc_parser, 1);
		fnc37.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg1 = in.pop();
				in.push(new FncIsXENodeCheckable(new Object[]{arg1}));
				return true;
			}}
		);
		functions.add(fnc37);
		
		Parser fnc38 = makeFuncParser("xpath", calc_parser, 2);
		fnc38.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg2 = in.pop();
				Object arg1 = in.pop();
				in.push(new FncXpathExecute(new Object[]{arg1,arg2}));
				return true;
			}}
		);
		functions.add(fnc38);
		Parser fnc39 = makeFuncParser("get_xmltext", calc_parser, 1);
		fnc39.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg1 = in.pop();
				in.push(new FncXmlGetText(new Object[]{arg1}));
				return true;
			}}
		);
		functions.add(fnc39);
		Parser fnc40 = makeFuncParser("get_xmlnode_name", calc_parser, 1);
		fnc40.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg1 = in.pop();
				in.push(new FncXmlGetName(new Object[]{arg1}));
				return true;
			}}
		);
		functions.add(fnc40);
		
		// datetime takes exactly one argument; datetime(null()) gives the current time.
		Parser fnc41 = makeFuncParser("datetime", calc_parser, 1);
		fnc41.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg1 = in.pop();
				in.push(new FncTime(new Object[]{arg1}));
				return true;
			}}
		);
		functions.add(fnc41);
		Parser fnc42 = makeFuncParser("to_date_str", calc_parser, 2);
		fnc42.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg2 = in.pop();
				Object arg1 = in.pop();
				in.push(new FncToDateTimeStr(new Object[]{arg1,arg2}));
				return true;
			}}
		);
		functions.add(fnc42);
		Parser fnc43 = makeFuncParser("get_date_field", calc_parser, 2);
		fnc43.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg2 = in.pop();
				Object arg1 = in.pop();
				in.push(new FncGetDateField(new Object[]{arg1,arg2}));
				return true;
			}}
		);
		functions.add(fnc43);
		Parser fnc44 = makeFuncParser("set_date_field", calc_parser, 3);
		fnc44.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg3 = in.pop();
				Object arg2 = in.pop();
				Object arg1 = in.pop();
				in.push(new FncSetDateField(new Object[]{arg1,arg2,arg3}));
				return true;
			}}
		);
		functions.add(fnc44);
		// set_datetime takes seven arguments, popped from last to first so that they reach
		// FncSetTime in source order.
		Parser fnc45 = makeFuncParser("set_datetime", calc_parser, 7);
		fnc45.setProcesser(new Processer(){
			@Override
			public boolean process(TokenAssembly in)
			{
				Object arg7 = in.pop();
				Object arg6 = in.pop();
				Object arg5 = in.pop();
				Object arg4 = in.pop();
				Object arg3 = in.pop();
				Object arg2 = in.pop();
				Object arg1 = in.pop();
				in.push(new FncSetTime(new Object[]{arg1,arg2,arg3,arg4,arg5,arg6,arg7}));
				return true;
			}}
		);
		functions.add(fnc45);
		// Returns the filled selection, the same object that createCalcParser handed to the
		// calculator grammar.
		return functions;
	}
	
}
