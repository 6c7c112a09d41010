package picture.math;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * Karhunen-Loeve-Transformation: Hauptachsen der Kovarianzmatrix von Vektoren.
 * Die Eigenvektoren sind orthonormal, die Eigenwerte absteigend sortiert (Index 0 ist der größte).
 */
public class KLT {

    private final double eigenValues[];
    /** eigenVectors[i] is the i-th eigenvector */
    private final double eigenVectors[][];

    /**
     * fills mean with the column means of m and gives back the centred rows
     * @param m one row per vector, one column per component
     */
    public static double[][] normalize(double m[][], double mean[]) {
        for (int j = 0; j < mean.length; j++) {
            mean[j] = 0;
            for (double[] row : m) mean[j] += row[j];
            if (m.length > 0) mean[j] /= m.length;
        }
        double erg[][] = new double[m.length][];
        for (int i = 0; i < m.length; i++) erg[i] = normal(m[i], mean);
        return erg;
    }

    /** v - mean */
    public static double[] normal(double v[], double mean[]) {
        double erg[] = new double[v.length];
        for (int i = 0; i < v.length; i++) erg[i] = v[i] - mean[i];
        return erg;
    }

    /** v + mean */
    public static double[] denormal(double v[], double mean[]) {
        double erg[] = new double[v.length];
        for (int i = 0; i < v.length; i++) erg[i] = v[i] + mean[i];
        return erg;
    }

    /**
     * computes the covariance matrix of the centred rows and its eigen decomposition
     */
    public KLT(double centred[][]) {
        int n = centred.length == 0 ? 0 : centred[0].length;
        double cov[][] = new double[n][n];
        for (double[] row : centred) {
            for (int i = 0; i < n; i++) for (int j = 0; j < n; j++) cov[i][j] += row[i] * row[j];
        }
        if (centred.length > 0) for (int i = 0; i < n; i++) for (int j = 0; j < n; j++) cov[i][j] /= centred.length;
        EigenDecomposition ed = new EigenDecomposition(new Array2DRowRealMatrix(cov, false));
        RealMatrix v = ed.getV();
        double ev[] = ed.getRealEigenvalues();
        Integer order[] = new Integer[n];
        for (int i = 0; i < n; i++) order[i] = i;
        java.util.Arrays.sort(order, (a, b) -> Double.compare(ev[b], ev[a]));
        eigenValues = new double[n];
        eigenVectors = new double[n][];
        for (int i = 0; i < n; i++) {
            eigenValues[i] = ev[order[i]];
            eigenVectors[i] = v.getColumn(order[i]);
        }
    }

    /** eigenvalues in descending order, one per component */
    public double[] getEigenValues() {
        return eigenValues;
    }

    /** y_i = e_i * v */
    public double[] transform(double v[]) {
        double y[] = new double[eigenVectors.length];
        for (int i = 0; i < y.length; i++) for (int j = 0; j < v.length; j++) y[i] += eigenVectors[i][j] * v[j];
        return y;
    }

    /** sum of y_i e_i, the inverse of transform */
    public double[] inverseTransform(double y[]) {
        return inverseTransform(y, null);
    }

    /**
     * sum of f_i y_i e_i
     * @param f factors of the components, null for all 1
     */
    public double[] inverseTransform(double y[], double f[]) {
        double v[] = new double[eigenVectors.length];
        for (int i = 0; i < y.length; i++) {
            double c = f == null ? y[i] : f[i] * y[i];
            for (int j = 0; j < v.length; j++) v[j] += c * eigenVectors[i][j];
        }
        return v;
    }
}
