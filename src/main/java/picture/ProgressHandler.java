package picture;

import javax.swing.JProgressBar;

/*
 * Dieser ProgressHandler ist für Transformationen gedacht. Diese können mit
 * ehrlichen Fortschrittsbalken nichts anfangen. Es hat sich herausgestellt,
 * dass dies nur für Transformationen auf der Fourier-Ebene einen wirklichen Sinn
 * macht. Ausserdem ist es dabei nahezu unmöglich den Fourier so auf zu splitten,
 * dass lokale Fortschritte gemeldet werden können. Versuchen Sie es mal eine
 * Zeile einer Fouriertransformation zu berechnen, das globale Ergebniss liegt
 * ungefilter vor, was dann?
 *
 * Dieser Handler ist gerechtfertigt, da nahezu alles andere schief geht. Es geht
 * schief, falls er sich zu langsam aktualisiert und nicht wirklich das Ergebniss
 * widerspiegelt. So manche Transformation meldet Millionen von Zyklen, das auf
 * keinen Fall als Balkenlänge dargestellt werden kann. Eine Aktualisierung des
 * Progress kann nicht immer erfolgen. An dieser Stelle ist es besser, Zyklen herrauszu-
 * fischen, die das Ergebniss wiederspiegeln und lediglich das Eintreffen des Zykluses
 * zu prüfen.
 * Das art und Weise von Abhängigkeiten bei Transformationen führt dazu, dass der
 * ProgressHandler Unterschiede zur Realität haben kann. In diesem Fall muss der
 * Transformation die Fortschrittsanzeige auf das Ende springen.
 */


public class ProgressHandler {

    private JProgressBar pgb;
    private int min, max, value;
    private int step = 0;

    /**
     * Handlers are only built with a progress bar.
     */
    private ProgressHandler() {}

    public ProgressHandler(JProgressBar pgb) {
        this.pgb = pgb;
    }

    public void setBounds(int min, int max) {
        // The bar maximum is max-1, so setBounds(0, 100) covers values 0 to 99.
        this.min = min; this.max = max-1;
        // Erst setzen, weil das Minimum evtl. höher ist
        pgb.setMinimum(min); pgb.setMaximum(max-1);
        pgb.setValue(min); pgb.repaint();
        // Später, weil sonst Irritationen auftreten
        
        value = min;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void step() {
        value++;

        // Once more steps arrive than the bounds allow, the bar stays at min until setBounds is
        // called again.
        if (value > max) {
            pgb.setValue(min); pgb.repaint();
        } else {
            // Repaints only after more than step counts, e.g. with step 10 and the bar at 20, the
            // bar moves when value reaches 31.
            if (value > pgb.getValue() + step) {
                pgb.setValue(value); pgb.repaint();
            }
        }
    }
}
