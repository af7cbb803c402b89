package tools;

public class Vect {
	public double x = 0;
	public double y = 0;
	public Vect(double x,double y) {
		this.x = x;
		this.y = y;
	}
	/**
	 * The midpoint of a and b.
	 */
	public static Vect center(Vect a,Vect b) {
		return new Vect((a.x + b.x)/2,(a.y + b.y)/2);
	}
}
