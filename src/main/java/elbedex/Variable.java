package elbedex;


/**
 * Named double value; toString gives, for example, x=1.5.
 */
public class Variable implements PubliclyClonable{

	protected String name = null;
	protected double dVal = 0;

	public Variable( String name ){
		this.name = name;
	}

	public Variable( String name, double val ){
		this.name = name;
		setValue( val );
	}

	public String name()
	{
		return name;
	}

	public void setValue( double val )
	{
		dVal=val;
	}

	public double getValue()
	{
		return dVal;
	}

	/**
	 * Returns a new Variable with the same name and value, so later changes to either leave the
	 * other alone.
	 */
	public Object clone(){
		return new Variable( name, dVal );
	}

	public String toString(){
		return name + "=" + dVal;
	}

}
