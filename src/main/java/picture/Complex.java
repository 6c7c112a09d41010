package picture;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Locale;

import picture.math.Term;

/**
 * Diese Klasse kapselt eine komplexe Zahl.
 */
public final class Complex implements Serializable {
  /** Genauigkeitsgrenze für achten auf Rundungsfehler */
  public final static double epsilon = 1E-10;
  protected final double re,im;

  /** Statische Konstante für die komplexe Zahl 0+1*i */
  public static final Complex i = new Complex(0.0,1.0);

  /** Konstruiert eine komplexe Zahl mit dem Wert 1 + 0i */
  public Complex ()       {this.re=1; this.im=0;}
  /**
   * Konstruiert eine komplexe Zahl mit dem übergebenen Realteil und Imaginärteil.
   *
   * @param complexNumber Array mit Real- und Imaginärteil
   */
  public Complex (double[] complexNumber) {this(complexNumber[0], complexNumber[1]);}
  /**
   * Konstruiert eine komplexe Zahl mit dem übergebenen Realteil und Imaginärteil.
   *
   * @param re Realteil
   * @param im Imaginärteil
   */
  public Complex (double re, double im) {this.re=re;this.im =im;}

  private static String[] var = new String[0];
  private static Complex[] ers = new Complex[0];

  public Complex(String s) {
    Complex c;
    try {
      c = (new Term(s)).einsetzen(var,ers);
      // An unknown name leaves the term without a value.
      if (c == null) throw new IllegalArgumentException(s);
    } catch (Exception e) {
      this.re = 0;
      this.im = 0;
      return;
    }
    this.re = c.re;
    this.im = c.im;
  }


  /**
   * Erzeugt eine komplexe n-te Einheitswurzel, also eine komplexe 
   * Zahl, deren n-te Potenz 1 ergibt.
   * @param n Grad der Wurzel
   * @return n-te Einheitswurzel
   */
  public final Complex createUnitRoot(int n) {
    return new Complex(0, -2*Math.PI/n).exp();
  }

  /**
   * Addiert zwei komplexe Zahlen und gibt das Ergebnis als neue 
   * komplexe Zahl zurück.
   * @param c die zweite komplexe Zahl
   * @return Ergebnis
   */
  public final Complex add(Complex c)  {return new Complex(this.re + c.re,this.im + c.im);}
  /**
   * Addiert eine reele Zahl und gibt das Ergebnis als 
   * komplexe Zahl zurück.
   * @param d die reele Zahl
   * @return Ergebnis
   */
  public final Complex add(double d)  {return new Complex(this.re + d,this.im);}
  /**
   * Subtrahiert zwei komplexe Zahlen und gibt das Ergebnis als neue 
   * komplexe Zahl zurück.
   * @param c die zweite komplexe Zahl
   * @return Ergebnis
   */
  public final Complex sub(Complex c)  {return new Complex(this.re - c.re,this.im - c.im);}
  /** Siehe add(double) */
  public final Complex sub(double d)  {return new Complex(this.re - d,this.im);}
  /** Multipliziert mit einer komplexen Zahl */
  public final Complex mul(Complex c) {
    return new Complex(this.re * c.re - this.im * c.im,
                       this.im * c.re + this.re * c.im);
  }
  /** Multipliziert mit einer reelen Zahl */
  public final Complex mul(double d) {
    return new Complex(re*d, im*d);
  }
  /** Dividiert durch eine komplexe Zahl */
  public final Complex div(Complex c) {
    double n = c.re*c.re + c.im*c.im;
      
    return new Complex((this.re*c.re+this.im*c.im)/n,
                       (this.im*c.re-this.re*c.im)/n);
  }
  /** Dividiert durch eine reele Zahl */
  public final Complex div(double d) {
    return new Complex(re/d, im/d);
  }

  /**
   * Gibt die zu der komplexen Zahl komplex konjugierte Zahl zurück.
   *
   * @return komplex-konjugierte Zahl.
   */
  public final Complex conjugated() {
    return new Complex(this.re, -this.im);
  }

  /** Berechnet den komplexen Exponenzialterm. */
  public final Complex exp() {
    double ext = Math.exp(this.re);
    return new Complex(ext * Math.cos(this.im),
                       ext * Math.sin(this.im));
  }

  /** Berechnet Potenzen dieser komplexen Zahl */
  public final Complex power(int n) {
    if (n < 0)   return (new Complex()).div(this).power(-n);
    if (n == 0)  return new Complex();
    if (n == 1)  return this;
    Complex res=new Complex();
    int highBit=1;
    while (highBit <= n) highBit = highBit << 1;
    highBit = highBit >> 1;

    while (highBit > 0) {
      res = ((highBit & n) == 0) 
        ? res.mul(res)
        : this.mul(res.mul(res));
      highBit = highBit >> 1;
    }
    return res;
  }

  /**
   * Gibt den Real-Anteil der komplexen Zahl zurück.
   *
   * @return Real-Anteil
   */
  public final double getRealPart() {return this.re;}
  /**
   * Gibt den Imaginär-Anteil der komplexen Zahl zurück.
   *
   * @return Imaginär-Anteil
   */
  public final double getImaginaryPart() {return this.im;}

  /**
   * Gibt den Winkelanteil der komplexen Zahl in Polarkoordinaten zurück.
   *
   * @return Winkelanteil
   */
  public final double getPolarAngle() {
    double res = Double.NaN;

    if (im == 0 && re == 0)      res=0;
    else if (im == 0 && re < 0)  res=Math.PI;
    else {
      res = Math.acos(re/getAbsolutValue());
      if (im < 0) res = -res;
    }
    return res;
  }

  /**
   * Gibt den Betrag der komplexen Zahl zurück.
   *
   * @return Betrag
   */
  public final double getAbsolutValue() {
    return Math.sqrt(this.re*this.re+this.im*this.im);
  }

  public final boolean equals(Object o) {
	  if (!(o instanceof Complex)) return false;
	  Complex co=(Complex)o;
	  return ((Math.abs(this.re-co.re) < epsilon) && 
			     (Math.abs(this.im-co.im) < epsilon));
  }

  /**
   * Gibt ein formatierten String dieser komplexen Zahl zurück. 0, reine reele 
   * Zahlen, reine imaginäre Zahlen oder beliebige komplexe Zahlen werden 
   * richtig formatiert.
   *
   * @return formierter String
   */
  public final String toString2() {
    if (getAbsolutValue() < epsilon)   return "0";
    if (Math.abs(im) < epsilon)  return ""+string(this.re);
    if (Math.abs(re) < epsilon)  return ""+string(this.im)+" i";
    return string(this.re)+ " + "+string(this.im)+" i";
  }

  private static NumberFormat nf=NumberFormat.getInstance(Locale.US);
  static {
    nf.setGroupingUsed(false); 
    nf.setMaximumFractionDigits(8);
  }

  /**
   * Ausgabe der Zahl als String.
   */
  public final String toString() {
    String s = "";
    if (Math.abs(re) > epsilon || Math.abs(im) > epsilon) {
      if (Math.abs(re) > epsilon) s += nf.format(re)+(im > epsilon ? "+" : "");
      if (Math.abs(im) > epsilon) s += nf.format(im)+"*i";
      return s;
    }
    return "0";
  }


  /**
   * Konvertiert eine übergebene reele Zahl in einen formatierten String
   * mit einer Vorkommastelle und ggf. zweistelligem Exponenten.
   *
   * @param n reele Zahl
   * @return formatierter String
   */
  private String string(double n) {
    if (n == 0) return "0";

    String number=""+n;
    number=number.toLowerCase();
    String zehnMalXsign=" ", sign=" ";
    String vorKomma="", number2="", exstring="";
    int exp=0;

    int state=0;
    String help="";
    char c;

    for (int i=0; i < number.length(); i++) {
      c=number.charAt(i);
      if (c != ' ') help+=c;
    }
    number=help;

    for (int i=0; i < number.length(); i++) {
      c=number.charAt(i);
      switch(state) {
      case 0://Lese VZ
        if      (c == '-') {zehnMalXsign="-"; state++; break;}
        else if (c == '+') {state++; break;}
        else               {state++;}
        // automatisch in nächsten state springen
      case 1:
        if   (c == 'e')                               state+=2;
        else if (c == '.' || c == ',')  state++;
        else vorKomma+=c;
        break;
      case 2:
        if   (c == 'e')  state++;
        else number2+=c;
        break;
      case 3://Lese VZ des Exponenten
        if (c == '-') {sign="-"; state++; break;}
        else if (c == '+') {state++; break;}
        else {state++;}
        // automatisch in nächsten state springen
      case 4:
        exstring+=c;
        break;
      default:
        break;
      }
    }
    number2+="0000000000";
    if (exstring.length() == 0) exstring="0";
    exp = Integer.parseInt(exstring);
    if (sign.equals("-"))  exp*=-1;
    if (vorKomma.length() == 0) {
      vorKomma=""+number2.charAt(0);
      number2=number2.substring(1);
      exp=exp-1;
    }
    if (vorKomma.length() > 1) {
      number2=vorKomma.substring(1)+number2;
      exp+=vorKomma.substring(1).length();
      vorKomma=""+vorKomma.charAt(0);
    }

    exstring="00"+Math.abs(exp);
    String vz=" ";
    if (exp < 0) vz="-";

    String result=zehnMalXsign+vorKomma+".";
    if (exp == 0)  result+=number2.substring(0,8);
    else {
      result+=number2.substring(0,4)+"e"+vz;
      result+=exstring.substring(exstring.length()-2,exstring.length());
    }
    return result;
  }

  /** Testen... */
  public static void main(String[] args) {
    System.out.println(new Complex(""));
    System.out.println(new Complex("1"));
    System.out.println(new Complex("i"));
    System.out.println(new Complex("1+5*i"));
    System.out.println(new Complex("i+5"));
    System.out.println(new Complex("sqrt(2)+3*i"));
    System.out.println(new Complex("3.4123"));
  }
}
