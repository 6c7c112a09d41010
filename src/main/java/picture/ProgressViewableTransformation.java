package picture;

public interface ProgressViewableTransformation extends Transformation {

    /**
     * Expected number of progress steps when transforming p; the estimate may differ from the real
     * count.
     */
    public int getNumberOfProgressSteps(Picture p);

    /*
     * Diese Funktion zu implementieren ist nicht immer einfach. Es kann passieren,
     * dass man sich dabei verschätzt: 2x3x4x5 ist mehr als man denkt. Was macht auch
     * eine Transformation, wenn 2 komplexe Ebenen gegeben sind, diese aber nicht
     * umgerechnet werden müssen, bzw. das Ergebniss komplex ist.
     */
}
