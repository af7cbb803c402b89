/*
 * Rectangle given by two corner points, which can map a point from another rectangle's coordinates
 * into its own.
 */
package tools;

public class Square {
	public Vect tl = null;
	public Vect br = null;
	public Square(Vect t,Vect b) {
		tl = t;
		br = b;
	}
	public Vect center() {
		return Vect.center(tl,br);
	}
	/**
	 * Linear interpolation per axis: with this x from 0 to 100 and vp x from 0 to 10, p.x 5 maps
	 * to (0*5 + 100*5)/10 = 50; a vp of zero width or height divides by zero.
	 */
	public Vect map(Vect p,Square vp) {
		double qx = (this.tl.x * (vp.br.x-p.x)  + this.br.x*(p.x-vp.tl.x))
						 /(vp.br.x-vp.tl.x);
		
		double qy = (this.tl.y * (vp.br.y-p.y)  + this.br.y*(p.y-vp.tl.y))
						/(vp.br.y-vp.tl.y);
		return new Vect(qx,qy);
	}
	public double width() {
		return Math.abs(br.x - tl.x);
	}
	public double height() {
		return Math.abs(br.y - tl.y);
	}
}
