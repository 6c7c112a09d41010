package picture.math;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import picture.Complex;

/**
 *  Mit solchen Objekten l\"asst sich mit Strings rechnen. Ein Term wird aus
 *  einer Zeichenkette geparst und als Baum aus Summen, Produkten, Funktionen,
 *  Variablen, Potenzen, Konstanten und Vektoren abgelegt. Zum Rechnen mit
 *  Vektoren m\"ussen diese als Komma-separierte Listen angegeben werden, zum
 *  Beispiel (1,2)*(3+i,3-i). Die Methode simplify() vereinfacht den Term so
 *  lange, bis die Vereinfachung keine M\"oglichkeiten mehr bietet. Bei der
 *  Multiplikation und Addition von Vektoren wird eine Fehlermeldung erzeugt,
 *  wenn die Vektoren nicht dimensionsgleich sind. Als Variablen k\"onnen
 *  Buchstaben und Ziffern, aber auch "[blah]"-Namen verwendet werden.
 */
public class Term implements Serializable {

    private final static int M = 0;
    private final static int S = 1;
    private final static int P = 2;
    private final static int F = 3;
    private final static int V = 4;
    private final static int E = 5;
    private final static int K = 6;
    private final static int Z = 7;
    private final static int B = 8;

    /**
     *  Status eines Terms: Wenn gleich Vec, handelt es sich um einen Vektor.
     */
    private final static int Vec = 9;

    /**
     *  1
     */
    private final static Complex eins = new Complex(1, 0);
    /**
     *  2
     */
    private final static Complex zwei = new Complex(2, 0);
    /**
     *  0
     */
    private final static Complex nul = new Complex(0, 0);

    private static boolean vereinfachungssperre = false;


    /**
     * -1 until the parsing constructor assigns the real status.
     */
    private int status = -1;

    /**
     *  Ist der Term zusammengesetzt (ein Operator mit mehreren Parametern),
     *  wird dieser verwendet, um Verweise auf seine Parameter zu speichern.
     */
    private Vector param = new Vector();

    /**
     *  Falls der Term insgesamt geteilt wird (also im Zähler und im Nenner),
     *  wird der Nenner in diesem Vektor gespeichert
     */
    private Vector nenner = new Vector();


    /**
     *  Konstante Zahl, mit der der gesamte Term multipliziert wird
     */
    private Complex faktor = new Complex(1, 0);


    /**
     *  vorhandene Funktion (oder gewünschter Name nach simplify)
     */
    private String name;



    /**
     *  Der gewünschte Term wird aus einem String geparst. Zudem wird die
     *  simplify-Methode aufgerufen
     *
     * @param  t                         Term in einem String
     * @exception  IllegalArgumentException  wenn der Term fehlerhaft ist
     */
    public Term(String t) throws IllegalArgumentException {
        // Spaces are removed and round brackets are checked before parsing. Parsing starts in mode
        // M so that a leading sign is accepted.
        this(ohneLeerzeichen(t), M);
        simplify();
    }


    /**
     *  Konstruktor für konstanten Term.(Nicht vereinfacht)
     */
    public Term() {
        // A constant with the default factor 1. It serves as a neutral placeholder in products and
        // quotients.
        status = K;
    }


    /**
     *  Parametrisierter Konstruktor.(Nicht vereinfacht)
     */
    private Term(int status, Complex faktor, String name) {
        this.status = status;
        this.faktor = faktor;
        this.name = name;
    }


    /**
     *  Der uebergebene Term wird geparset und aufgebaut. Zu beachten ist die
     *  verwendete Funktion next, die in Klammern gefasste Operatorzeichen
     *  ignoriert.
     *
     * @param  t                         Term ohne Leerzeichen positioniert
     *      sein: Klammern zugeordnet !
     * @param  status                    S = Summe, P = Produkt, M = +/-,
     *      F = Funktion, usw. Es wird vorausgesetzt, dass der Term in einem
     *      gültigen Zustand ist, also zum Beispiel bei den Vektoren Kommas...
     * @exception  IllegalArgumentException  wenn im Term etwas fehlerhaft ist
     */
    private Term(String t, int status) throws IllegalArgumentException {
        if (t.length() == 0) {
            throw new IllegalArgumentException();
        }

        Term x = new Term();
        boolean vorzei = true;
        try {

            switch (status) {

                // A leading '-' is stripped here, and then control falls through into the sum case
                // on purpose. vorzei then negates only the first summand.
                case M:
                    if (t.charAt(0) == '-') {
                        vorzei = true;
                    } else {
                        vorzei = false;
                    }
                    if (vorzei) {
                        t = t.substring(1);
                    }

                case S:
                    this.status = S;
                    int pos = 0;
                    while (true) {
                        int n = pos - 1;
                        do {
                            int n1 = next(t, n + 1, '+');
                            int n2 = next(t, n + 1, '-');
                            // This picks whichever of '+' and '-' comes first. Example: in "a-b+c",
                            // n1 is 3 and n2 is 1, so the split is at 1.
                            n = (n1 > n2) ? n2 : n1;
                            // A sign right after '*', '/' or '^' belongs to the factor behind it,
                            // as in "2*-x".
                        } while (n != Integer.MAX_VALUE && n > pos && "*/^".indexOf(t.charAt(n - 1)) >= 0);

                        x = n == Integer.MAX_VALUE ? new Term(t.substring(pos), P) : new Term(t.substring(pos, n), P);
                        if (vorzei) {
                            x.faktor = x.faktor.mul(-1.0);
                        }
                        param.addElement(x);
                        if (n == Integer.MAX_VALUE) {
                            break;
                        }
                        if (t.charAt(n) == '-') {
                            vorzei = true;
                        } else {
                            vorzei = false;
                        }
                        pos = n + 1;
                    }
                    break;

                case P:

                    this.status = P;
                    boolean teiler = false;
                    int n0 = 0;
                    while (n0 >= 0 && n0 < t.length()) {
                        int n1 = next(t, n0, '*');
                        int n2 = next(t, n0, '/');
                        int e = next(t, n0, '^');

                        int n = (n1 > n2) ? n2 : n1;

                        // A '^' before the next '*' or '/' makes this factor a power. The exponent
                        // is parsed as one factor, so a further unbracketed '^' inside it fails in
                        // the variable or constant parser.
                        if (e < n) {
                            x = new Term(E, new Complex(1, 0), "");
                            x.param.addElement(faktor(t.substring(n0, e)));
                            x.param.addElement(faktor(n == Integer.MAX_VALUE ? t.substring(e + 1) : t.substring(e + 1, n)));
                        } else {
                            x = faktor(n == Integer.MAX_VALUE ? t.substring(n0) : t.substring(n0, n));
                        }

                        // Constant factors are folded straight into faktor, and only non-constant
                        // factors become children. Example: "2*x/4" gives faktor 0.5 with param
                        // [x].
                        if (teiler) {
                            if (x.status == K) {
                                this.faktor = this.faktor.div(x.faktor);
                            } else {
                                nenner.addElement(x);
                            }
                        } else {
                            if (x.status == K) {
                                this.faktor = this.faktor.mul(x.faktor);
                            } else {
                                param.addElement(x);
                            }
                        }
                        if (n == Integer.MAX_VALUE) {
                            break;
                        }
                        if (t.charAt(n) == '/') {
                            teiler = true;
                        } else {
                            teiler = false;
                        }
                        n0 = n + 1;
                    }
                    // When every numerator factor was a constant, as in "1/x", param would be
                    // empty. A constant 1 is added so a quotient always has a numerator.
                    if (param.size() == 0 && nenner.size() > 0) {
                        param.addElement(new Term());
                    }
                    break;

                case F:
                    this.status = F;
                    int bracket = 0;

                    this.name = "";

                    // A leading '(' means a bracketed group. It is parsed as a comma list, so
                    // "(1,2)" becomes a vector and "(a+b)" becomes a one-element list inside an F
                    // node with empty name.
                    if (t.charAt(0) == '(') {
                        param.addElement(new Term(t.substring(1, t.length() - 1), Vec));
                    } else if (t.charAt(t.length() - 1) == ')') {

                        while (bracket < t.length() && t.charAt(bracket) != '(') {
                            bracket++;
                        }
                        // The function name must pass the variable check, so it may contain only
                        // letters, digits and a trailing [..] part.
                        this.name = new Term(t.substring(0, bracket), V).name;

                        if (this.name.equals("\"")) {
                            throw new IllegalArgumentException();
                        }

                        x = new Term(t.substring(bracket + 1, t.length() - 1), Vec);
                        param.addElement(x);

                    } else if (istBuchstabe(t.charAt(0))) {
                        x = new Term(t, V);
                        param.addElement(x);

                    } else if (istZiffer(t.charAt(0))) {
                        x = new Term(t, K);
                        param.addElement(x);

                    } else if (t.charAt(0) == '\"') {
                        x = new Term(V, new Complex(1, 0), "\"");
                        param.addElement(x);
                    } else {
                        throw new IllegalArgumentException();
                    }
                    break;

                case V:
                    this.status = V;
                    this.name = t;

                    int z = t.length();
                    for (int i = 0; i < z; i++) {
                        char c = t.charAt(i);
                        // Each '[' requires the string to end in ']', and shrinking z excludes
                        // that closing bracket from the letter/digit check. Example: for "[ab]", z
                        // goes from 4 to 3, and 'a' and 'b' are checked.
                        if (c == '[') {
                            if (t.charAt(z - 1) != ']') {
                                throw new IllegalArgumentException();
                            }
                            z--;
                        } else if (!istBuchstabe(c) && !istZiffer(c)) {
                            throw new IllegalArgumentException();
                        }
                    }

                    break;

                case K:
                    this.status = K;

                    int cc = 0;
                    // Only digits and '.' are allowed here, so signs and exponents like "1e5" are
                    // rejected. More than one '.' also ends as IllegalArgumentException, because
                    // the parse error is converted below.
                    for (int i = 0; i < t.length(); i++) {
                        if (!istZiffer(t.charAt(i))) {
                            if (t.charAt(i) == '.') {
                                cc++;
                            } else {
                                throw new IllegalArgumentException();
                            }
                        }
                    }
                    double y = (new Double(t)).doubleValue();
                    if (cc <= 1) {
                        faktor = new Complex(y, 0);
                    } else if (cc > 1) {
                        throw new IllegalArgumentException();
                    }
                    break;

                case Vec:
                    this.status = Vec;

                    int komma0 = 0;
                    int komma1 = next(t, komma0, ',');
                    // The list is split only on top-level commas. Each element is parsed as a
                    // signed sum, so "(1,-x)" has two elements.
                    while (komma1 != Integer.MAX_VALUE) {
                        x = new Term(t.substring(komma0, komma1), M);
                        param.addElement(x);
                        komma0 = komma1 + 1;
                        komma1 = next(t, komma0, ',');
                    }
                    x = new Term(t.substring(komma0), M);
                    param.addElement(x);
            }

        } catch (ArithmeticException exx) {
            // ArithmeticException is passed through unchanged. Every other failure, such as an
            // index or number format error, becomes a plain IllegalArgumentException, and mymain
            // reports the two kinds differently.
            throw exx;
        } catch (Exception exx) {
            throw new IllegalArgumentException();
        }
    }


    /**
     *  Faktor als String
     *
     * @param  c  Faktor
     * @return    String mit Stern, leer bei Faktor 1
     */
    private String vorfaktor(Complex c) {
        // A factor of 1 is not printed. A positive real or positive imaginary value is printed
        // bare, and any other value is put in brackets so its sign or two parts are not misread.
        // The tolerance is 1e-10.
        if (c.equals(eins)) {
            return "";
        } else {
            double re = c.getRealPart();
            double im = c.getImaginaryPart();
            boolean bracket = (re > 0 && Math.abs(im) < 0.0000000001) || (im > 0 && Math.abs(re) < 0.0000000001);
            return bracket ? c + " * " : "(" + c + ") * ";
        }
    }


    /**
     *  Term als String
     *
     * @return    Term
     */
    public String toString() {

        String s = "";

        String normalrechts = "(";
        String normallinks = ")";
        boolean normal_eindeutig = false;
        String stern = " * ";
        String leer = " ";

        switch (status) {

            case S:
                for (int i = 0; i < param.size(); i++) {

                    String s0;
                    Term p0 = pea(i);

                    if (i > 0) {
                        s0 = s + " + ";
                    } else {
                        s0 = s + ((i > 0) ? leer : "");
                    }

                    s = s0 + p0.toString();
                }

                if (!faktor.equals(eins)) {
                    s = vorfaktor(faktor) + normalrechts + s + normallinks;
                }
                break;

            case P:

                for (int i = 0; i < param.size(); i++) {

                    Term t = pea(i);
                    String t1 = t.toString();
                    // Sums inside a product are always bracketed. With a denominator, the
                    // numerator is bracketed when it has more than one factor.
                    if (t.status == S) {
                        if (param.size() > 1 || normal_eindeutig == false) {
                            t1 = normalrechts + t1 + normallinks;
                        }
                    }
                    s = s + t1 + ((i < param.size() - 1) ? stern : "");
                }
                if (nenner.size() > 0) {
                    if (param.size() > 1 && normal_eindeutig == false) {
                        s = normalrechts + s + normallinks;
                    }

                    String s2 = "";
                    for (int i = 0; i < nenner.size(); i++) {
                        Term t = nea(i);

                        String s3 = t.toString();

                        // Denominator sums are bracketed, and a denominator with several factors
                        // is bracketed as a whole.
                        if (t.status == S) {
                            s3 = normalrechts + s3 + normallinks;
                        }

                        s2 = s2 + s3 + ((i < nenner.size() - 1) ? stern : "");

                    }
                    if (nenner.size() > 1 && normal_eindeutig == false) {
                        s2 = normalrechts + s2 + normallinks;
                    }

                    s = s + " / " + s2;
                }
                s = vorfaktor(faktor) + s;

                break;

            case F:

                Term t = pea(0);
                String c = t.toString();

                if (t.status != Vec) {
                    c = normalrechts + c + normallinks;
                }

                s = vorfaktor(faktor) + name + c;
                break;

            case V:
                s = vorfaktor(faktor) + name;
                break;

            case E:

                t = pea(0);
                c = t.toString();
                c = normalrechts + c + normallinks;

                s = c + " ^ ";

                t = pea(1);
                c = t.toString();
                c = normalrechts + c + normallinks;
                s = s + c;

                s = vorfaktor(faktor) + s;

                break;

            case K:
                s = faktor.toString();
                break;

            case Vec:

                s = "";
                for (int i = 0; i < param.size() - 1; i++) {
                    s = s + pea(i).toString() + ", ";
                }
                s = s + ((Term) param.lastElement()).toString();
                s = vorfaktor(faktor) + s;
                break;
        }
        return s;
    }


    /**
     *  Hiermit is es möglich, zwei Terme logisch auf Gleichheit zu überprüfen.
     *  Gefordert ist, dass die Terme bereits vereinfacht wurden !!!
     *
     * @param  t  Vergleichsobjekt
     * @return    <code>true</code>, falls Terme identisch,
     *      <code>false</code>, sonst
     */
    public boolean equals(Term t) {

        // Only meant for simplified terms. This overloads equals with a Term parameter, so Vector
        // lookups and other Object-based comparisons still use identity.
        if (status != t.status || !faktor.equals(t.faktor)) {
            return false;
        }

        switch (status) {

            case V:
                if (!name.equals(t.name) || param.size() != t.param.size()) {
                    return false;
                }
                boolean eq2 = true;
                if (param.size() != 0) {
                    eq2 = pea(0).equals(t.pea(0));
                }
                return eq2;

            case S:
                if (param.size() != t.param.size()) {
                    return false;
                }
                // Summands are matched in any order; each one in this term can be used once. The
                // match is then reduced to ar_S[0] by AND.
                boolean[] ar_S = new boolean[param.size()];
                for (int i = 0; i < ar_S.length; i++) {
                    ar_S[i] = false;
                }
                for (int i = 0; i < ar_S.length; i++) {
                    for (int j = 0; j < ar_S.length; j++) {
                        if (!ar_S[j] && pea(j).equals(t.pea(i))) {
                            ar_S[j] = true;
                        }
                    }
                }

                for (int i = 0; i < ar_S.length; i++) {
                    ar_S[0] &= ar_S[i];
                }
                return ar_S[0];

            // A constant is fully described by its factor, which has already been compared.
            case K:
                return true;

            case P:
                if (param.size() != t.param.size() || nenner.size() != t.nenner.size()) {
                    return false;
                }
                boolean[] ar_P = new boolean[param.size()];
                for (int i = 0; i < ar_P.length; i++) {
                    ar_P[i] = false;
                }

                for (int i = 0; i < ar_P.length; i++) {
                    for (int j = 0; j < ar_P.length; j++) {
                        if (pea(j).equals(t.pea(i))) {
                            if (!ar_P[j]) {
                                ar_P[j] = true;
                            }
                        }
                    }
                }

                for (int i = 0; i < ar_P.length; i++) {
                    ar_P[0] &= ar_P[i];
                }
                if (nenner.size() > 0) {
                    boolean[] ar_P1 = new boolean[nenner.size()];
                    for (int i = 0; i < ar_P1.length; i++) {
                        ar_P1[i] = false;
                    }

                    for (int i = 0; i < ar_P1.length; i++) {
                        for (int j = 0; j < ar_P1.length; j++) {
                            if (!ar_P1[j] && nea(j).equals(t.nea(i))) {
                                ar_P1[j] = true;
                            }
                        }
                    }

                    for (int i = 0; i < ar_P1.length; i++) {
                        ar_P1[0] &= ar_P1[i];
                    }
                    ar_P[0] &= ar_P1[0];
                }

                return ar_P[0];

            case F:
                boolean b3 = true;
                if (name.equals(t.name)) {
                    b3 = pea(0).equals(t.pea(0));
                } else {
                    return false;
                }
                return b3;

            case E:
                b3 = pea(0).equals(t.pea(0));
                b3 = b3 && pea(1).equals(t.pea(1));
                return b3;

            // Vector elements are compared in order, unlike sums and products.
            case Vec:
                if (param.size() != t.param.size()) {
                    return false;
                }
                b3 = true;
                for (int i = 0; i < param.size(); i++) {
                    b3 &= pea(i).equals(t.pea(i));
                }
                return b3;

            default:
                return false;
        }
    }


    /**
     *  simplify() besteht aus den folgenden Prozeduren: Faktoren rausziehen,
     *  Potenzen von e durch exp ersetzen, mehrfache parallele Subterme
     *  zusammenziehen, Vektoren addieren und multiplizieren.
     *
     * @return    ob etwas veraendert wurde
     */
    private boolean mySimplify() {
        // vereinfachungssperre is static and shared by all terms. While it is true, no term
        // changes.
        if (status == K || vereinfachungssperre) {
            return false;
        }
        // _______ am Anfang koennen wir den Faktor noch mal besser rausziehen

        if (this.faktor.equals(nul)) {
            liften(new Term(K, new Complex(0, 0), ""));
            return true;
        }


        boolean veraendert = false;
        int i;
        // Children are simplified to a fixed point before this node, so the rules below can rely
        // on their children already being in simplified form.
        for (i = 0; i < param.size(); i++) {
            while (pea(i).mySimplify()) {
                ;
            }
        }
        ;

        for (i = 0; i < nenner.size(); i++) {
            while (nea(i).mySimplify()) {
                ;
            }
        }

        /* rekursionsende ist am das ende dieser f.o.-schleife erreicht.
         es haben die kindknoten (parameter) versucht, sich zu vereinfa-
         chen und diese koennen dann im anschluss jetzt ebenfalls von
         ihren kindknoten galieistige vereinfachungen vornehmen lassen*/


        switch (status) {

            case S:
                if (param.size() == 1) {
                    liften(pea(0));
                    return true;
                }

                // assoziativgesetz anwenden

                Vector ph = new Vector();

                // Nested sums are flattened into this one. The inner sum's factor is pushed into
                // each of its summands, and bare bracket nodes are unwrapped first so that (a+b)
                // is flattened too.
                for (i = 0; i < param.size(); i++) {
                    Term h = pea(i);
                    if (h.status == F && h.name.equals("")) {
                        h.liften(h.pea(0));
                    }

                    if (h.status == S) {
                        for (int j = 0; j < h.param.size(); j++) {
                            veraendert = true;

                            Term ph2 = h.pea(j);
                            ph2.faktor = ph2.faktor.mul(h.faktor);
                            ph.addElement(ph2);
                        }
                    } else {
                        ph.addElement(pea(i));
                    }
                }
                ;

                // Jetzt verteilungsgesetz anwenden
                param = ph;
                // Slot 0 of coeff collects all constant summands, and pa[0] stays unused. Like
                // terms from index 1 are compared with their factor reset to 1, and their factors
                // are added. Example: 2*x + 3 + x + 4 gives coeff[0] = 7 and pa[1] = x with coeff
                // 3, so the result is 7 + 3*x.
                Term[] pa = new Term[param.size() + 1];
                Complex[] coeff = new Complex[pa.length];
                int dim_mult = 1;
                coeff[0] = new Complex(0, 0);

                for (int j = 0; j < param.size(); j++) {
                    Term t = pea(j);
                    Term help_t = t.copy();
                    help_t.faktor = new Complex(1, 0);
                    boolean found = false;

                    if (t.status != K) {
                        for (i = 1; i < dim_mult; i++) {

                            if (help_t.equals(pa[i])) {
                                coeff[i] = coeff[i].add(t.faktor);
                                found = true;
                                break;
                            }
                        }

                        if (found == false) {
                            pa[dim_mult] = help_t;
                            coeff[dim_mult++] = t.faktor;
                        }
                    } else {
                        coeff[0] = coeff[0].add(t.faktor);
                    }
                }

                // jetzt alles wieder einbauen
                Vector helpvector = new Vector();

                if (!coeff[0].equals(nul)) {
                    helpvector.addElement(new Term(K, coeff[0], ""));
                }

                for (i = 1; i < dim_mult; i++) {
                    if (!coeff[i].equals(nul)) {
                        pa[i].faktor = coeff[i];
                        helpvector.addElement(pa[i]);
                    }
                }
                // If every coefficient cancelled, a constant 0 is kept so that a sum never ends up
                // empty.
                if (helpvector.size() == 0) {
                    helpvector.addElement(new Term(K, new Complex(0, 0), ""));
                }
                // A change is reported only when like terms were merged or dropped. Changes of
                // order alone do not count.
                veraendert |= (helpvector.size() < param.size());

                param = helpvector;


                // jetzt noch die Vektoren unter den Parametern addieren

                Term vector_result = null;
                int vector_dim = 0;
                for (i = 0; i < param.size(); i++) {
                    Term vec;
                    vec = pea(i);
                    if (vec.status == F && vec.name.equals("")) {
                        vec = vec.pea(0);
                    }

                    // dimensionskontrolle

                    if (vector_dim == 0 && vec.dim() != 0) {
                        vector_dim = vec.dim();
                    }

                    if (0 != vec.dim() && vector_dim != vec.dim()) {
                        if (vector_dim != 0) {
                            throw new ArithmeticException("Dimensionsfehler in Addition");
                        }
                    }

                    // dimensionskontrolle fertig

                    if (vec.status == Vec) {
                        // The vector's own factor is moved into its elements so that the
                        // element-wise sum below can ignore it.
                        if (!vec.faktor.equals(nul)) {
                            for (int j = 0; j < vec.param.size(); j++) {
                                vec.pea(j).faktor = vec.pea(j).faktor.mul(vec.faktor);
                            }
                            vec.faktor = new Complex(1, 0);
                        }

                        if (vector_result != null) {
                            veraendert = true;
                            Vector vv00 = new Vector();
                            for (int j = 0; j < vector_dim; j++) {
                                vv00.addElement(vector_result.pea(j).plus(vec.pea(j)));
                            }
                            vector_result.param = vv00;
                        } else {
                            vector_result = vec;
                        }
                        // Vector summands are taken out of the list as they are merged, and i is
                        // decremented so the next element is not skipped. The merged vector is put
                        // back at position 0.
                        param.removeElementAt(i);
                        i--;
                    }
                }

                if (vector_result != null) {
                    // anschliessend wieder reinknuffen
                    param.insertElementAt(vector_result, 0);
                }
                break;


            case P:
                // wir betrachten die Liste der Parameter. Enthaelt sie
                // mehrere identische Objekte, werden diese zusammengeknuffelt.
                // Es wird schliesslich ein neuer Vektor erstellt.

                if (nenner.size() == 0 && param.size() == 1) {
                    liften(pea(0));
                    return true;
                }
                if (param.size() == 0) {
                    status = K;
                    return true;
                }

                int pso = param.size();
                int nso = nenner.size();
                ph = new Vector();
                Vector ph1 = new Vector();

                for (int j = 0; j < param.size(); j++) {
                    Term t = pea(j);
                    // Bare bracket nodes are unwrapped unless they hold a sum, so a bracketed sum
                    // stays one factor. Nested products are flattened: their numerator goes to the
                    // numerator, and their denominator goes to the denominator. For a nested
                    // product that is itself a divisor, the two are swapped.
                    if (t.status == F && t.name.equals("") && t.pea(0).status != S) {
                        t.liften(t.pea(0));
                    }

                    if (t.status == P) {
                        for (int k = 0; k < t.param.size(); k++) {
                            ph.addElement(t.pea(k));
                        }

                        for (int k = 0; k < t.nenner.size(); k++) {
                            ph1.addElement(t.nea(k));
                        }
                    } else if (t.status != K) {
                        ph.addElement(t);
                    }
                    // Every factor's constant is gathered into this node's faktor, and divisor
                    // constants are divided out. The children are left with factor 1, so the later
                    // comparisons by equals ignore those constants.
                    faktor = faktor.mul(t.faktor);
                    t.faktor = new Complex(1, 0);
                }
                for (int j = 0; j < nenner.size(); j++) {
                    Term t = nea(j);
                    if (t.status == F && t.name.equals("") && t.pea(0).status != S) {
                        t.liften(t.pea(0));
                    }

                    if (t.status == P) {
                        for (int k = 0; k < t.param.size(); k++) {
                            ph1.addElement(t.pea(k));
                        }

                        for (int k = 0; k < t.nenner.size(); k++) {
                            ph.addElement(t.nea(k));
                        }
                    } else if (t.status != K) {
                        ph1.addElement(t);
                    }
                    faktor = faktor.div(t.faktor);
                    t.faktor = new Complex(1, 0);
                }

                if (faktor.equals(nul)) {
                    status = K;
                    param = new Vector();
                    nenner = new Vector();
                    return true;
                }

                // Faktoranden rausziehen
                param = ph;
                nenner = ph1;

                for (i = 0; i < ph1.size(); i++) {
                    Term t = nea(i);
                    if (t.dim() > 1) {
                        throw new ArithmeticException("Division durch Vektor: " + nea(i));
                    }
                }

                // sqrt(u) is rewritten as u^0.5 so it can combine with other powers of u. The
                // power case later turns ^0.5 back into sqrt.
                for (i = 0; i < ph.size(); i++) {
                    Term t = pea(i);
                    if (t.status == F && t.name.equals("sqrt")) {
                        t.status = E;
                        t.param.addElement(new Term(K, new Complex(0.5, 0), ""));
                    }
                }
                for (i = 0; i < ph1.size(); i++) {
                    Term t = nea(i);
                    if (t.status == F && t.name.equals("sqrt")) {
                        t.status = E;
                        t.param.addElement(new Term(K, new Complex(0.5, 0), ""));
                    }
                }

                // sqrt's erledigt


                pa = new Term[param.size() + nenner.size()];
                coeff = new Complex[pa.length];
                dim_mult = 0;
                int sign = 0;
                int n;

                // In the first pass, n = 1 scans the numerator with sign +1. In the second pass, n
                // = -1 scans the denominator with sign -1. Powers with a constant exponent add
                // their exponents per base, and every other factor counts as exponent 1. Example:
                // x * x^2 / x gives base x with 1 + 2 - 1 = 2.
                for (n = 1; n > -2; n -= 2) {

                    if (n == 1) {
                        sign = 1;
                        ph = param;
                    } else {
                        sign = -1;
                        ph = nenner;
                    }

                    for (int j = 0; j < ph.size(); j++) {
                        Term t1 = (Term) (ph.elementAt(j));
                        boolean found1 = false;
                        if (t1.status == E && t1.pea(1).status == K) {
                            Term t1pea1 = t1.pea(1);
                            if (t1pea1.status == F) {
                                t1pea1 = t1pea1.pea(0);
                            }
                            for (i = 0; i < dim_mult; i++) {
                                if (pa[i].equals(t1.pea(0))) {
                                    coeff[i] = coeff[i].add(t1pea1.faktor.mul(sign));
                                    found1 = true;
                                    break;
                                }
                            }

                            if (found1 == false) {
                                pa[dim_mult] = t1.pea(0);
                                Term t1pea1x = t1.pea(1);
                                coeff[dim_mult++] = t1pea1x.faktor.mul(sign);
                            }
                        } else if (t1.status != K) {
                            for (i = 0; i < dim_mult; i++) {
                                if (pa[i].equals(t1)) {
                                    coeff[i] = coeff[i].add(sign);
                                    found1 = true;
                                    break;
                                }
                            }

                            if (found1 == false) {
                                pa[dim_mult] = t1;
                                coeff[dim_mult++] = new Complex(sign, 0);
                            }
                        }
                    }
                }

                // Jetzt wieder die Terme mit der selben Basis samt ihren koeffizienten einbauen

                ph = new Vector();
                ph1 = new Vector();
                // Every base comes back as a power in the numerator, so the denominator ends empty
                // and division appears as a negative exponent, complex exponents included.
                // Example: x/y becomes x^1 * y^-1, and the ^1 is then removed.
                for (i = 0; i < dim_mult; i++) {
                    if (!coeff[i].equals(nul)) {
                        Term c1 = new Term(E, new Complex(1, 0), "");
                        c1.param.addElement(pa[i]);
                        c1.param.addElement(new Term(K, coeff[i], ""));
                        c1.mySimplify();
                        ph.addElement(c1);
                    }
                }

                // If all exponents cancelled, as in x/x, a constant 1 stands in, so a product is
                // never left empty.
                if (ph.size() == 0) {
                    ph.addElement(new Term());
                }
                veraendert |= (ph.size() != pso) || (ph1.size() != nso);

                param = ph;
                nenner = ph1;

                // Vektoren aus dem Produkt heraussuchen (hoechstens zwei)
                n = 0;
                Term[] vector_list = new Term[2];
                // A product may hold at most two vectors. A third one overflows vector_list, and
                // that index error is reported as an ArithmeticException.
                try {
                    for (i = 0; i < param.size(); i++) {
                        if (pea(i).dim() > 1) {
                            vector_list[n++] = pea(i);
                            param.removeElementAt(i--);
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException exx) {
                    throw new ArithmeticException("Mehr als zwei Vektoren im Produkt");
                }
                // With one vector, each element is multiplied by the rest of the product, which
                // carries this node's factor, and this node becomes that vector. faktor is reset
                // to 1 before liften, so the factor is not applied twice.
                if (n == 1 && vector_list[0].status == Vec) {
                    veraendert = true;
                    Vector vv0 = new Vector();
                    param.addElement(new Term());
                    for (i = 0; i < vector_list[0].param.size(); i++) {
                        vv0.addElement(mal(vector_list[0].pea(i)));
                    }
                    vector_list[0].param = vv0;
                    faktor = new Complex(1, 0);
                    liften(vector_list[0]);
                    break;
                }
                // Two vectors of equal length become their scalar product, which is the sum of
                // element-wise products. Different lengths throw.
                if (n == 2 && vector_list[0].status == Vec && vector_list[1].status == Vec) {
                    if (vector_list[0].dim() != vector_list[1].dim()) {
                        throw new ArithmeticException("Dimensionsfehler in Skalarprodukt");
                    }
                    veraendert = true;
                    Term ttm = new Term(S, new Complex(1, 0), "");
                    for (i = 0; i < vector_list[0].param.size(); i++) {
                        ttm.param.addElement(vector_list[0].pea(i).mal(vector_list[1].pea(i)));
                    }
                    param.insertElementAt(ttm, 0);
                }
                break;

            case F:
                // hochziehen von unnoetigen Funktionsknoten

                Term p0 = pea(0);
                // Nested bracket nodes around the argument are unwrapped. An unnamed node is then
                // replaced by its argument.
                while (p0.status == F && p0.name.equals("")) {
                    p0.liften(p0.pea(0));
                }

                if (name.equals("")) {
                    liften(p0);
                    return true;
                } else if (p0.status != K && p0.status != Vec) {
                    break;
                }

                Complex cc = null;

                // Only a constant argument is evaluated. An unknown name leaves cc null, so the
                // call stays symbolic.
                if (p0.status == K) {
                    if (name.equals("sin")) {
                        cc = sin(p0.faktor);
                    } else if (name.equals("cos")) {
                        cc = cos(p0.faktor);
                    } else if (name.equals("tan")) {
                        cc = tan(p0.faktor);
                    } else if (name.equals("sinh")) {
                        cc = sinh(p0.faktor);
                    } else if (name.equals("cosh")) {
                        cc = cosh(p0.faktor);
                    } else if (name.equals("tanh")) {
                        cc = tanh(p0.faktor);
                    } else if (name.equals("exp")) {
                        cc = exp(p0.faktor);
                    } else if (name.equals("log")) {
                        cc = log(p0.faktor);
                    } else if (name.equals("arcsin")) {
                        cc = arcsin(p0.faktor);
                    } else if (name.equals("arccos")) {
                        cc = arccos(p0.faktor);
                    } else if (name.equals("arctan")) {
                        cc = arctan(p0.faktor);
                    } else if (name.equals("arcsinh")) {
                        cc = arcsinh(p0.faktor);
                    } else if (name.equals("arccosh")) {
                        cc = arccosh(p0.faktor);
                    } else if (name.equals("arctanh")) {
                        cc = arctanh(p0.faktor);
                    } else if (name.equals("sqrt")) {
                        cc = sqrt(p0.faktor);
                    } else if (name.equals("abs")) {
                        cc = abs(p0.faktor);
                    } else if (name.equals("Re")) {
                        cc = re(p0.faktor);
                    } else if (name.equals("Im")) {
                        cc = im(p0.faktor);
                    }
                }

                // rect is evaluated only for a three-element vector of constants.
                if (p0.status == Vec && p0.dim() == 3 && p0.pea(0).status == K &&
                        p0.pea(1).status == K && p0.pea(2).status == K) {
                    cc = rect(p0.pea(0).faktor, p0.pea(1).faktor, p0.pea(2).faktor);
                }

                // immer dann wenn eine komplexe Substitution moeglich war...
                if (cc != null) {
                    // The computed value is multiplied into this node's factor, and the node
                    // becomes a constant. Example: 2*sin(0) gives 0.
                    this.faktor = this.faktor.mul(cc);
                    status = K;
                }

                break;

            case V:
                // Faktor 0, dann auch kein Inhalt
                if (this.faktor.equals(nul)) {
                    name = "";
                    status = K;
                    veraendert = true;
                }
                // Es wurde die Variable i eingegeben!!!
                else if (name.toLowerCase().equals("i")) {
                    name = "";
                    status = K;
                    veraendert = true;
                    this.faktor = this.faktor.mul(Complex.i);
                }
                break;

            case E:
                // Parameter zwischenspeichern

                Term p_0 = pea(0);
                Term p_1 = pea(1);

                // hochziehen von unnoetigen Funktionsknoten
                if (p_1.status == F && p_1.name.equals("")) {
                    p_1.liften(p_1.pea(0));
                }

                // Basis u. hochzahl Komplex => Ergebnis Komplex
                if (p_0.status == K && p_1.status == K) {
                    // For a constant base and exponent: 0^0 is 1, and 0 to any other power is 0.
                    // Any other base uses exp(z*log b) with the principal logarithm, so 2^3 comes
                    // out as a floating-point value near 8.
                    if (p_0.faktor.equals(nul)) {
                        if (p_1.faktor.equals(nul)) {
                            p_0.faktor = new Complex(1, 0);
                        } else {
                            p_0.faktor = new Complex(0, 0);
                        }
                    } else {
                        p_0.faktor = exp(p_1.faktor.mul(log(p_0.faktor)));
                    }
                    liften(p_0);
                    return true;
                }

                // Basis 1 oder 0 (Ergebnis dito)
                Complex cx = p_0.faktor;
                // With a non-constant exponent, a base of 1 or 0 is returned as is.
                if (p_0.status == K && (cx.equals(eins) || cx.equals(nul))) {
                    liften(p_0);
                    return true;
                }

                // Exponent K
                if (p_1.status == K) {
                    cx = p_1.faktor;

                    // *hoch*0
                    if (cx.equals(nul)) {
                        liften(new Term());
                        return true;
                    }

                    // *hoch*1
                    if (cx.equals(eins)) {
                        liften(pea(0));
                        return true;
                    }

                    // hoch 0.5 => Wurzel
                    if (p_1.faktor.equals(new Complex(0.5, 0))) {
                        // liften keeps this node's factor
                        Term wurzel = new Term(F, new Complex(1, 0), "sqrt");
                        wurzel.param.addElement(p_0);
                        liften(wurzel);
                        return true;
                    }

                    // Wurzel hoch zwei
                    if (p_1.faktor.equals(zwei) && p_0.status == F &&
                            p_0.name.equals("sqrt")) {
                        // the root's own factor is squared too
                        this.faktor = this.faktor.mul(p_0.faktor.mul(p_0.faktor));
                        liften(p_0.pea(0));
                        return true;
                    }

                    // Basis faktor
                    if (p_0.status != K && !p_0.faktor.equals(eins)) {

                        // Wir zerlegen das Argument in Basis und Faktor
                        Term pp = new Term(P, new Complex(1, 0), "");

                        // Faktor
                        Term f = new Term(E, new Complex(1, 0), "");
                        f.param.addElement(new Term(K, p_0.faktor, ""));
                        f.param.addElement(p_1.copy());
                        pp.param.addElement(f);

                        // Basis
                        f = new Term(E, new Complex(1, 0), "");
                        f.param.addElement(p_0);
                        f.param.addElement(p_1);
                        p_0.faktor = new Complex(1, 0);
                        pp.param.addElement(f);

                        liften(pp);
                        return true;
                    }
                }

                // Basis Euler
                if (p_0.status == V && p_0.name.equals("e")) {

                    // es wird eine exp-funktion eingebaut

                    Term komplex_faktor_exponent;
                    komplex_faktor_exponent = new Term(F, new Complex(1, 0), "exp");
                    komplex_faktor_exponent.param.addElement(p_1);

                    liften(komplex_faktor_exponent);
                    return true;
                }

                // falls Basis ein Bruch
                if (p_0.status == P && p_1.status == K) {
                    Vector nenner = new Vector();
                    Vector param = new Vector();
                    Term x;

                    // Exponent muss an jeden Parameter
                    for (i = 0; i < p_0.param.size(); i++) {
                        x = new Term(E, new Complex(1, 0), "");
                        x.param.addElement(p_0.pea(i));
                        x.param.addElement(p_1.copy());
                        param.addElement(x);
                    }

                    // Exponent muss an jeden Nenner
                    for (i = 0; i < p_0.nenner.size(); i++) {
                        x = new Term(E, new Complex(1, 0), "");
                        x.param.addElement(p_0.nea(i));
                        x.param.addElement(p_1.copy());
                        nenner.addElement(x);
                    }

                    p_0.param = param;
                    p_0.nenner = nenner;

                    liften(p_0);
                    return true;
                }

                // (a^b)^x = a^(b*x)
                if (p_0.status == E) {
                    Term op0 = pea(1);
                    op0 = op0.mal(p_0.pea(1));

                    p_0.param.removeElementAt(1);
                    p_0.param.addElement(op0);
                    liften(p_0);
                    return true;
                }

                // (a,b,c)^2
                if (p_0.status == Vec) {
                    if (p_1.status == K && p_1.faktor.equals(zwei)) {
                        Vector v0 = new Vector();

                        for (i = 0; i < p_0.dim(); i++) {
                            Term mal = p_0.pea(i).mal(p_0.pea(i));
                            v0.addElement(mal);
                        }
                        p_0.status = S;
                        p_0.param = v0;
                        liften(p_0);
                        return true;
                    } else {
                        throw new ArithmeticException("Potenzierung eines Vektors");
                    }
                }

                if (p_1.dim() > 1) {
                    throw new ArithmeticException("Dimensionsfehler in Exponent");
                }

                // nicht weiter vereinfachbar
                ph = new Vector();
                ph.addElement(p_0);
                ph.addElement(p_1);
                param = ph;
                break;

            case Vec:
                // eindimensionaler Vektor wird zu seinem Element
                if (dim() == 1) {
                    liften(pea(0));
                }
                break;

        }
        return veraendert;
    }


    /**
     *  Vereinfacht den Term so lange, bis keine weitere Verbesserung mehr
     *  erziehlt werden kann
     */
    public void simplify() {
        // mySimplify runs until a pass reports no change.
        while (mySimplify()) {}

        // An outermost bracket is removed, and a top-level sum's factor is pushed into its
        // summands. After this, a top-level sum always has factor 1.
        if (status == F && name.equals("")) {
            liften(pea(0));
        }

        if (status == S && !faktor.equals(eins)) {
            for (int i = 0; i < param.size(); i++) {
                pea(i).faktor = pea(i).faktor.mul(faktor);
            }
            faktor = new Complex(1, 0);
        }
    }


    /**
     *  Liefert die Anzahl der Elemente, falls ein Vektor, 1 bei einer
     *  Konstanten, 0 sonst.
     *
     * @return    Anzahl der Elemente
     */
    public int dim() {
        // A constant is 1, a vector is its element count, and anything else is 0. Dimension checks
        // treat 0 as "not known to be a vector" and skip it.
        if (status == K) {
            return 1;
        } else if (status == Vec) {
            return param.size();
        } else {
            return 0;
        }
    }


    /**
     *  Diese Methode legt einen neuen Term an, indem alle
     *  Member des zugrundeliegenden Terms auf ein neues Objekt kopiert werden
     *
     * @return    Kopie des Terms
     */
    public Term copy() {

        // A deep copy: children are copied recursively, and the factor is rebuilt from its parts
        // so the copy and the original do not share a Complex.
        Term nt = new Term(status, new Complex(faktor.getRealPart(), faktor.getImaginaryPart()), name);
        Term t;
        Enumeration evei = param.elements();

        // Fill the param vector
        while (evei.hasMoreElements()) {
            t = (Term) evei.nextElement();
            nt.param.addElement(t.copy());
        }

        Enumeration eleme = nenner.elements();

        // Fill the nenner vector
        while (eleme.hasMoreElements()) {
            t = (Term) eleme.nextElement();
            nt.nenner.addElement(t.copy());
        }

        return nt;
    }


    /**
     *  Liefert jeweils den i-ten parameter fuer den Zaehler des terms.
     *
     * @param  i  index
     * @return    i-ter parameter
     */
    private Term pea(int i) {
        return (Term) (param.elementAt(i));
    }


    /**
     *  Liefert jeweils den i-ten parameter fuer den Nenner des terms.
     *
     * @param  i  index
     * @return    i-ter parameter
     */
    private Term nea(int i) {
        return (Term) (nenner.elementAt(i));
    }


    /**
     *  Liefert den uebergebenen Term unveraendert zurueck.
     *
     * @param  t  Term
     * @return    derselbe Term
     */
    private static Term einbetten(Term t) {
        return t;
    }


    /**
     *  Der uebergebene Term wird "in sich selbst gelifted".
     *
     * @param  t  Term
     */
    private void liften(Term t) {
        // Takes over the other node's param and nenner vectors by reference, without copying, so t
        // must not be changed independently afterwards. The factor is multiplied rather than
        // replaced, so this node's own factor survives. Example: a node with factor 2 lifting
        // 3*(x+y) becomes 6*(x+y).
        status = t.status;
        param = t.param;
        nenner = t.nenner;
        name = t.name;
        faktor = faktor.mul(t.faktor);
    }


    /**
     *  Sagt aus, ob der Term von einer bestimmten Variablen abhaengt oder
     *  nicht.
     *
     * @param  var  Variablenname
     * @return    <code>true</code>, falls Term abhaengig,
     *      <code>false</code>, sonst
     */
    public boolean haengtAbVon(String var) {
        return haengtAbVon(var, true);
    }


    /**
     *  Sagt aus, ob der Term von einer bestimmten Funktion abhaengt oder
     *  nicht.
     *
     * @param  f  Funktionsname
     * @return    <code>true</code>, falls Term abhaengig,
     *      <code>false</code>, sonst
     */
    public boolean haengtAbVonF(String f) {
        return haengtAbVon(f, false);
    }


    /**
     *  Recursive method, to determine if a subterm is contained inside a
     *  "father" term. Methode, um nachzusehen, ob ein Term Element eines
     *  anderes Terms ist. So wird z.B. nachgckuckt, ob '(2*5*2)*x' von 'x'
     *  bzw. 'exp(i*phi)' von 'phi' abhaengt.
     *
     * @param  x           Name der gesuchten Variablen bzw. Funktion.
     * @param  testVar   <code>true</code>, dann wird 'x' als Variable,
     *      sonst als Funktion interpretiert.
     * @return             <code>true</code>, falls Subter enthalten ist, sonst
     *      <code>false</code>.
     */
    private boolean haengtAbVon(String x, boolean testVar) {

        if (status == K) {
            return false;
        }

        // Variable and function names are compared exactly, so case and any [..] part must match.
        // Constants end the search.
        if ((testVar && status == V) || (!testVar && status == F)) {
            if (name.equals(x)) {
                return true;
            }
        }
        int i;
        boolean haengt = false;
        for (i = 0; i < param.size(); i++) {
            haengt |= pea(i).haengtAbVon(x, testVar);
        }
        for (i = 0; i < nenner.size(); i++) {
            haengt |= nea(i).haengtAbVon(x, testVar);
        }
        return haengt;
    }


    /**
     *  Gibt einen neuen Term zurueck, welcher sich aus zwei vorgegebenen Termen
     *  ergibt.
     *
     * @param  m    +,-,*,/,^
     * @param  op0  Operand
     * @param  op1  Operand
     * @return      Resultat
     */
    private static Term verknuepfungsterm(int m, Term op0, Term op1) {
        // Starts from a constant node whose status is replaced below. The operands are copied, so
        // neither caller's term is modified.
        Term t = new Term();

        t.param.addElement(op0.copy());
        // Code 3 is division, so op1 goes to the denominator. Code 1 is subtraction, which adds
        // the second operand with its factor negated.
        if (m == 3) {
            t.nenner.addElement(op1.copy());
        } else {
            t.param.addElement(op1.copy());
        }

        switch (m) {
            case 0:
                t.status = S;
                break;
            case 1:
                t.status = S;
                t.pea(1).faktor = t.pea(1).faktor.mul(-1.0);
                break;
            case 2:
                t.status = P;
                break;
            case 3:
                t.status = P;
                break;
            case 4:
                t.status = E;
                break;
        }
        // The result is always simplified before it is returned, which also applies vector and
        // dimension checks.
        t.simplify();

        return t;
    }


    /**
     *  Addition
     *
     * @param  t  Term
     * @return    Resultat
     */
    public Term plus(Term t) {
        return verknuepfungsterm(0, this, t);
    }


    /**
     *  Subtraktion
     *
     * @param  t  Term
     * @return    Resultat
     */
    public Term minus(Term t) {
        return verknuepfungsterm(1, this, t);
    }


    /**
     *  Multiplikation
     *
     * @param  t  Term
     * @return    Resultat
     */
    public Term mal(Term t) {
        return verknuepfungsterm(2, this, t);
    }


    /**
     *  Division
     *
     * @param  t  Term
     * @return    Resultat
     */
    public Term durch(Term t) {
        return verknuepfungsterm(3, this, t);
    }


    /**
     *  Potenzierung
     *
     * @param  t  Term
     * @return    Resultat
     */
    public Term hoch(Term t) {
        return verknuepfungsterm(4, this, t);
    }


    /**
     *  Setzt Variablen des Terms mit komplexen Variablen ein; pi und e werden
     *  zusaetzlich ersetzt. Bleibt danach keine Konstante uebrig, wird null
     *  geliefert.
     *
     * @param  name        Namen der ersetzenen Variablen
     * @param  ersatz  dazu passende Werte
     * @return             das Resultat des Terms als Komplexzahl
     */
    public Complex einsetzen(String[] name, Complex[] ersatz) {
        if (name.length != ersatz.length) {
            return null;
        }
        // "pi" and "e" are appended after the caller's names. The first match wins, so a
        // caller-supplied e or pi takes precedence.
        String[] var = new String[name.length + 2];
        Term[] term = new Term[name.length + 2];
        for (int i = 0; i < name.length; i++) {
            // Only the supplied names are lowercased; the term's variable names are compared as
            // written. A variable written in capitals is not matched here.
            var[i] = name[i].toLowerCase();
            term[i] = new Term(K, ersatz[i], "");
        }
        var[var.length - 2] = "pi";
        term[term.length - 2] = new Term(K, new Complex(Math.PI, 0), "");
        var[var.length - 1] = "e";
        term[term.length - 1] = new Term(K, new Complex(Math.E, 0), "");
        Term t = this.copy();
        t.myEinsetzen(var, term);
        t.simplify();
        // Returns null when a variable without a value is left over, so the result is not a
        // constant.
        if (t.status == K) {
            return t.faktor;
        } else {
            return null;
        }
    }


    private void unexaktMachen() {}


    /**
     *  Setzt Variablen des Terms mit komplexen Termen ein.
     *
     * @param  name        Namen der ersetzenen Variablen
     * @param  ersatz  dazu passende Werte
     * @return             das Resultat des Terms als Term
     */
    public Term einsetzen(String[] name, Term ersatz[]) {
        if (name.length != ersatz.length) {
            return null;
        }
        Term t = this.copy();
        t.myEinsetzen(name, ersatz);
        t.simplify();
        return t;
    }


    /**
     *  Setzt rekursiv die Ersatzterme fuer die gleichnamigen Variablen ein.
     *
     * @param  name        names of the variables to be replaced.
     * @param  ersatz  desired new value for former variables.
     */
    private void myEinsetzen(String[] name, Term ersatz[]) {
        // Children are processed first. A matching variable is then replaced by a copy of its
        // value, so each occurrence is independent.
        for (int i = 0; i < param.size(); i++) {
            pea(i).myEinsetzen(name, ersatz);
        }
        for (int i = 0; i < nenner.size(); i++) {
            nea(i).myEinsetzen(name, ersatz);
        }

        // Wir unterscheiden die Faelle
        switch (status) {
            case V:
                for (int i = 0; i < name.length; i++) {
                    if (name[i].equals(this.name)) {
                        // liften multiplies by the variable's own factor, so 3*x with x = 2 gives
                        // 6.
                        liften(ersatz[i].copy());
                    }
                }
                break;
        }
    }


    /**
     *  Substitue the "subterm" with respect to the factor of the main term.
     *  That means, that a call of [a*b].substitute( a, c) yields [a*b] = [c*b]
     *
     * @param  subterm     to be substituted
     * @param  ersatzterm  new subterm
     */
    private void substituiere(Term subterm, Term ersatzterm) {
        Complex temp = subterm.faktor;
        subterm.faktor = new Complex(1, 0);
        Complex faktor_i = this.faktor;
        this.faktor = new Complex(1, 0);
        int i;
        // Both factors are set to 1 for the comparison, and the ratio is restored on a match.
        // Example: substituting c for 2*a in 6*a gives 3*c.
        if (this.equals(subterm)) {
            this.liften(ersatzterm.copy());
            this.faktor = this.faktor.mul(faktor_i.div(temp));
        } else {
            this.faktor = faktor_i;
            for (i = 0; i < param.size(); i++) {
                pea(i).substituiere(subterm, ersatzterm);
            }

            for (i = 0; i < nenner.size(); i++) {
                nea(i).substituiere(subterm, ersatzterm);
            }
        }
    }


    /**
     *  Tests if term is a Polynomial
     *
     * @return    <code>true</code>, if this term is a Polynomial,
     *      <code>false</code>, elsewise
     */
    public boolean istPolynom() {
        boolean b = false;
        switch (status) {
            // Sums, constants, variables and powers of a variable or constant with a constant
            // exponent count as polynomials. Products and functions give false.
            case S:
                b = true;
                for (int i = 0; i < param.size(); i++) {
                    b &= pea(i).istPolynom();
                }
                break;

            case K:
                b = true;
                break;

            case V:
                b = true;
                break;

            case E:
                Term t0 = pea(0);
                Term t1 = pea(1);

                if (t1.status == K && (t0.status == V || t0.status == K)) {
                    b = true;
                }
                break;
        }
        return b;
    }


    /**
     *  Berechnet Tiefe des Baumes eines Terms
     *
     * @return    Tiefe des Baumes
     */
    public int tiefe() {

        int i, erg = 0;
        switch (status) {
            // Sums and vectors take the deepest child, products and powers add up their children,
            // and functions add 1.
            case S:
            case Vec:
                for (i = 0; i < param.size(); i++) {
                    int h = pea(i).tiefe();
                    if (h > erg) {
                        erg = h;
                    }
                }
                break;
            case P:
            case E:
                for (i = 0; i < param.size(); i++) {
                    erg += pea(i).tiefe();
                }
                for (i = 0; i < nenner.size(); i++) {
                    erg += nea(i).tiefe();
                }
                break;
            case F:
                erg = 1 + pea(0).tiefe();
                break;
            case K:
            case V:
                erg = 1;
                break;
            default:
                erg = 1;
        }
        return erg;
    }


    /**
     *  Gibt mit einem Vektor die Namen aller Variablen des Terms wieder. Dabei
     *  sind die Variablen in [ ] nur mit ihrem Namen vertreten.
     *
     * @return    Vektor mit den Namen
     */
    public Vector holeVariablen() {
        Vector vec = new Vector();
        holeVariablen(vec);
        return vec;
    }


    /**
     *  Fuegt an den uebergebenen Vektor alle in diesem Term vorkommenden
     *  Variablen an
     *
     * @param  vec  Vektor mit Varibalennamen (als Strings)
     */
    private void holeVariablen(Vector vec) {
        // sub-Term Variablen werden auch eingefuegt
        int i;
        for (i = 0; i < param.size(); i++) {
            pea(i).holeVariablen(vec);
        }
        for (i = 0; i < nenner.size(); i++) {
            nea(i).holeVariablen(vec);
        }

        // Collects each distinct variable name once, in order of first occurrence, with children
        // visited first.
        if (status == V) {
            boolean b = false;
            Enumeration enu = vec.elements();
            while (enu.hasMoreElements()) {
                b |= name.equals(enu.nextElement());
            }
            if (b == false) {
                vec.addElement(name);
            }
        }
    }


    /**
     *  Ein Faktor eines Produkts; ein Vorzeichen davor, wie in "2*-x", wird mit M geparst.
     */
    private static Term faktor(String t) {
        if (t.startsWith("+")) {
            t = t.substring(1);
        }
        return new Term(t, t.startsWith("-") ? M : F);
    }


    /**
     *  Diese Funktion parst den Term ausserhalb aller Klammerausdruecke nach
     *  dem uebergebenen Zeichen 'c' und gibt die gefundene Position zurueck.
     *  Ist das Zeichen nicht vorhanden, so wird Integer.MAX_VALUE
     *  zurueckgegeben. Klammern unterdruecken das Zeichen.
     *
     * @param  t          zu parsender String
     * @param  pos        ab welcher Stelle geparset werden soll, bereits
     *      vorhandene Werte werden ignoriert.
     * @param  z          gesuchtes Zeichen
     * @return            Position des gefundenen Zeichens oder
     *      Integer.MAX_VALUE, falls es nicht gefunden wird
     */
    private static int next(String t, int pos, char z) {
        // s counts the depth of round, square and curly brackets. The search character only
        // matches at depth 0, so operators inside any bracket are skipped. Example:
        // next("a*(b+c)+d", 0, '+') returns 7.
        int s = 0;
        for (int i = pos; i < t.length(); i++) {
            char a = t.charAt(i);
            if (a == '(' || a == '[' || a == '{') {
                s++;
            } else if (a == ')' || a == ']' || a == '}') {
                s--;
            } else if (a == z && s == 0) {
                return i;
            }
        }
        // Integer.MAX_VALUE stands for "not found". It is larger than any index, so callers can
        // take the smaller of two results to find the earlier operator.
        return Integer.MAX_VALUE;
    }


    /**
     *  Tests if <code>c</code> ist 0,1,2,3,4,5,6,7,8 oder 9
     *
     * @param  c  Testzeichen
     * @return    0,1,2,3,4,5,6,7,8,9 => <code>true</code>,; sonst <code>false</code>
     */
    private static boolean istZiffer(char c) {
        if (c != '0' && c != '1' && c != '2' && c != '3' && c != '4' &&
                c != '5' && c != '6' && c != '7' && c != '8' && c != '9') {
            return false;
        }
        return true;
    }


    /**
     *  Tests if ein Buchstabe ist
     *
     * @param  c  Testzeichen
     * @return    'a'-'z' oder 'A'-'Z' => <code>true</code>, sonst <code>false</code>
     */
    private static boolean istBuchstabe(char c) {
        // Only ASCII letters count as letters.
        if (c != 'a' && c != 'f' && c != 'k' && c != 'p' && c != 'u' &&
                c != 'b' && c != 'g' && c != 'l' && c != 'q' && c != 'v' &&
                c != 'c' && c != 'h' && c != 'm' && c != 'r' && c != 'w' &&
                c != 'd' && c != 'i' && c != 'n' && c != 's' && c != 'x' &&
                c != 'e' && c != 'j' && c != 'o' && c != 't' && c != 'y' &&
                c != 'z' && c != 'A' && c != 'F' && c != 'K' && c != 'P' &&
                c != 'U' && c != 'B' && c != 'G' && c != 'L' && c != 'Q' &&
                c != 'V' && c != 'C' && c != 'H' && c != 'M' && c != 'R' &&
                c != 'W' && c != 'D' && c != 'I' && c != 'N' && c != 'S' &&
                c != 'X' && c != 'E' && c != 'J' && c != 'O' && c != 'T' &&
                c != 'Y' && c != 'Z') {
            return false;
        }
        return true;
    }


    /**
     *  Gibt den String ohne Leerzeichen zurueck
     *
     * @param  s        String
     * @return                string ohne leerzeichen
     * @exception  IllegalArgumentException  wenn die Klammern fehlerhaft sind
     */
    private static String ohneLeerzeichen(String s) throws IllegalArgumentException {
        String s1 = "";
        for (int i = 0; i < s.length(); i++) {
            // Only the space character is removed; other whitespace stays and fails later in
            // parsing.
            if (s.charAt(i) != ' ') {
                s1 = s1 + s.charAt(i);
            }
        }
        // Klammern werden hier schon ueberprueft und ein Fehler geworfen !!!!!
        int klammer = 0;
        boolean bool = true;
        // Only round brackets are counted, and only the final balance is checked, so ")(" passes
        // here and fails later.
        for (int i = 0; i < s1.length(); i++) {
            if (s1.charAt(i) == '(') {
                klammer++;
            } else if (s1.charAt(i) == ')') {
                klammer--;
            }
        }
        if (klammer != 0) {
            bool = false;
        }

        if (bool == false) {
            throw new IllegalArgumentException();
        }
        return s1;
    }


    /**
     *  komplexe Exponentialfunktion
     *
     * @param  cx  Komplexzahl
     * @return     exp(cx)
     */
    private final static Complex exp(Complex cx) {
        Complex c;
        // Computes e^a * (cos b + i sin b) for cx = a + bi.
        double exp_real = Math.exp(cx.getRealPart());
        c = new Complex(exp_real * Math.cos(cx.getImaginaryPart()),
                exp_real * Math.sin(cx.getImaginaryPart()));
        return c;
    }


    /**
     *  komplexer Logarithmus
     *
     * @param  cx  Komplexzahl
     * @return     log(cx)
     */
    private final static Complex log(Complex cx) {
        Complex c;
        // Principal logarithm, with the polar angle as the imaginary part. A zero argument gives a
        // real part of negative infinity.
        double real = cx.getAbsolutValue();
        real = Math.log(real);
        double imag = cx.getPolarAngle();
        c = new Complex(real, imag);
        return c;
    }


    /**
     *  komplexe Quadratwurzel
     *
     * @param  cx  Komplexzahl
     * @return     sqrt(cx)
     */
    private final static Complex sqrt(Complex cx) {
        Complex c;
        // Principal root from half the polar angle. Example: sqrt(-4) has modulus 2 and angle
        // pi/2, which gives about 2i.
        double real = cx.getAbsolutValue();
        real = Math.sqrt(real);
        double imag = cx.getPolarAngle() / 2;
        c = new Complex(real * Math.cos(imag), real * Math.sin(imag));
        return c;
    }


    /**
     *  komplexer Realteil
     *
     * @param  cx  Komplexzahl
     * @return     Re(cx)
     */
    private final static Complex re(Complex cx) {
        Complex c;
        double real = cx.getRealPart();
        c = new Complex(real, 0);
        return c;
    }


    /**
     *  komplexer Imaginaerteil
     *
     * @param  cx  Komplexzahl
     * @return     Im(cx)
     */
    private final static Complex im(Complex cx) {
        Complex c;
        double imag = cx.getImaginaryPart();
        c = new Complex(imag, 0);
        return c;
    }


    /**
     *  komplexer Betrag
     *
     * @param  cx  Komplexzahl
     * @return     abs(cx)
     */
    private final static Complex abs(Complex cx) {
        Complex c;
        double abs = cx.getAbsolutValue();
        c = new Complex(abs, 0);
        return c;
    }


    /**
     *  komplexer Sinus
     *
     * @param  cx          Komplexzahl
     * @return  sin(cx)
     */
    private final static Complex sin(Complex cx) {
        Complex c;
        // ex and 1/ex give the cosh and sinh of the imaginary part. Large imaginary parts overflow
        // to infinity.
        double ex = Math.exp(cx.getImaginaryPart());
        double re = Math.sin(cx.getRealPart()) * (ex + 1 / ex) / 2;
        double im = Math.cos(cx.getRealPart()) * (ex - 1 / ex) / 2;
        c = new Complex(re, im);
        return c;
    }


    /**
     *  komplexer Kosinus; siehe {@link #sin(Complex)}
     *
     * @param  cx  Komplexzahl
     * @return     cos( cx)
     */
    private final static Complex cos(Complex cx) {
        Complex c;
        double ex = Math.exp(cx.getImaginaryPart());
        double re = Math.cos(cx.getRealPart()) * (ex + 1 / ex) / 2;
        double im = -Math.sin(cx.getRealPart()) * (ex - 1 / ex) / 2;
        c = new Complex(re, im);
        return c;
    }


    /**
     *  komplexer Tangens; siehe {@link #sin(Complex)}
     *
     * @param  cx  Komplexzahl
     * @return     tan(cx)
     */
    private final static Complex tan(Complex cx) {
        Complex c = sin(cx).div(cos(cx));
        return c;
    }


    /**
     *  komplexer Arcsin
     *
     * @param  cx  Komplexzahl
     * @return     arcsin(cx)
     */
    private final static Complex arcsin(Complex cx) {
        Complex c = Complex.i.mul(-1.0).mul(log(Complex.i.mul(cx).add(sqrt(eins.sub(cx.mul(cx))))));
        return c;
    }


    /**
     *  komplexer Arccos
     *
     * @param  cx  Komplexzahl
     * @return     arccos(cx)
     */
    private final static Complex arccos(Complex cx) {
        // Computed as pi/2 minus arcsin.
        Complex c = (new Complex(Math.PI / 2, 0)).sub(arcsin(cx));
        return c;
    }


    /**
     *  komplexer Arctan
     *
     * @param  cx  Komplexzahl
     * @return     arctan(cx)
     */
    private final static Complex arctan(Complex cx) {
        Complex two = new Complex(0, 2);
        Complex c = (log(eins.add(Complex.i.mul(cx))).sub(log(eins.sub(Complex.i.mul(cx))))).div(two);
        return c;
    }


    /**
     *  komplexer Sinus hyperbolicus
     *
     * @param  cx  Komplexzahl
     * @return     sinh(cx)
     */
    private final static Complex sinh(Complex cx) {
        Complex e = exp(cx);
        Complex c = (e.sub(eins.div(e))).div(zwei);
        return c;
    }


    /**
     *  komplexer Kosinus hyperbolicus
     *
     * @param  cx  Komplexzahl
     * @return     cosh(cx)
     */
    private final static Complex cosh(Complex cx) {
        Complex e = exp(cx);
        Complex c = (e.add(eins.div(e))).div(zwei);
        return c;
    }


    /**
     *  komplexer Tangens hyperbolicus
     *
     * @param  cx  Komplexzahl
     * @return     tanh(cx)
     */
    private final static Complex tanh(Complex cx) {
        Complex c = sinh(cx).div(cosh(cx));
        return c;
    }


    /**
     *  komplexer Sinus hyperbolicus umgekehrt
     *
     * @param  cx  Komplexzahl
     * @return     arsinh(cx)
     */
    private final static Complex arcsinh(Complex cx) {
        Complex c = log(cx.add(sqrt(eins.add(cx.mul(cx)))));
        return c;
    }


    /**
     *  komplexer Kosinus hyperbolicus umgekehrt
     *
     * @param  cx  Komplexzahl
     * @return     arcosh(cx)
     */
    private final static Complex arccosh(Complex cx) {
        Complex c = log(cx.add((cx.add(eins)).mul(sqrt((cx.sub(eins)).div(cx.add(eins))))));
        return c;
    }


    /**
     *  komplexer Tangens hyperbolicus umgekehrt
     *
     * @param  cx  Komplexzahl
     * @return     artanh(cx)
     */
    private final static Complex arctanh(Complex cx) {
        Complex c = (log(cx.add(eins))).sub(log(eins.sub(cx))).div(zwei);
        return c;
    }


    /**
     *  Rectangular: 1, falls x1 echt zwischen x0 und x liegt, sonst 0
     *
     * @param  x0  untere Grenze
     * @param  x   obere Grenze
     * @param  x1  Argument
     * @return     rect( x1)
     */
    private final static Complex rect(Complex x0, Complex x, Complex x1) {
        double d = 0.0000000001;
        // An argument or bound with an imaginary part above 1e-10 gives 0.
        if (Math.abs(x0.getImaginaryPart()) > d ||
                Math.abs(x.getImaginaryPart()) > d ||
                Math.abs(x1.getImaginaryPart()) > d) {
            return new Complex(0, 0);
        }
        // Both limits are strict. Example: rect(0, 1, 0.5) is 1, and rect(0, 1, 1) is 0.
        if (x0.getRealPart() < x1.getRealPart() && x1.getRealPart() < x.getRealPart()) {
            return new Complex(1, 0);
        } else {
            return new Complex(0, 0);
        }
    }


    /**
     *  Evaluate a term, again an again, until 'exit' is entered
     *
     * @param  s    unused
     */
    public static void mymain(String s[]) {
        String names[] = new String[1];
        names[0] = "t";
        String ff[] = new String[1];
        ff[0] = "x";
        Term t1;
        Term tt[] = new Term[1];

        BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
        String e;

        while (true) {
            try {
                System.out.print("> ");
                e = r.readLine();
                // the end of the input ends the loop
                if (e == null) {
                    return;
                }
                // A trailing ';' is dropped, so "x+1;" is accepted.
                if (e.length() > 0 && e.charAt(e.length() - 1) == ';') {
                    e = e.substring(0, e.length() - 1);
                }
                if (e.equals("exit") || e.equals("quit")) {
                    System.exit(0);
                }
                if (e.length() > 0) {
                    t1 = new Term(e);
                    e = t1.toString();
                    // Outputs shorter than 80 characters are centred on a width of 80. Example: a
                    // 20-character result gets 30 spaces.
                    if (e.length() < 80) {
                        for (int l = 0; l < 40 - (e.length() / 2); l++) {
                            System.out.print(" ");
                        }
                    }
                    System.out.println(e);
                }
            } catch (ArithmeticException ex) {
                System.out.println(ex.getMessage());
            } catch (IllegalArgumentException ex) {
                System.out.println("Fehlerhafte Eingabe");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     *  Console application, evaluate a term, passed as the command line
     *  argument.It outputs the term in its simplified form as its result.
     *
     * @param  s    terms and function issued as a (usual)Java command line
     *      argument
     */
    public static void main(String s[]) {
        // Expects the term as the first argument and prints its simplified form.
        System.out.println(new Term(s[0]).toString());
    }

}
