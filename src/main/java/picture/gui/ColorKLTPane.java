/*
 * Dialog for a three-layer picture that offers two side-by-side editors of layer weights: one on
 * the standard layers and one on the KLT basis computed by `LayerKLT`. Each `EigenValueArray` runs
 * its own worker thread. The worker waits for value changes, debounces them for 200 ms, recomputes
 * a preview from the small preview picture and repaints the matching `JPicture`. OK and Cancel set
 * `closingCode`, stop both workers and dispose the window. `getResultingPicture` then applies the
 * weights of the basis selected in the combo box to the full-size picture.
 */
package picture.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import picture.Picture;
import picture.PictureException;
import picture.filter.LayerKLT;

/**
 * Dialog, in dem ein Bild auf eine neue Farbbasis basierend auf
 * der Karhunen-Loeve-Theorie gestreckt werden kann.
 */
public class ColorKLTPane extends DialogPane {
    private static int threadNumber = 0;
    private Picture source, sourcePrev;
    /**
     * `kltSource` is the full-size picture in KLT coordinates and is used for the result;
     * `kltPrevSource` is its preview and is used by the worker.
     */
    private Picture kltSource, kltPrevSource;
    private LayerKLT klt;
    private JPicture kltPreview, rgbPreview;

    /**
     * Diese Klasse stellt eine Anzahl von
     * <tt>EigenValue</tt>-Objekten dar. Die einzelnen
     * EigenValues werden vertikal untereinander angeordnet.
     * Änderungen ihrer Werte werden in einer Vorschau
     * dargestellt.
     * 
     * @see EigenValue
     */
    static class EigenValueArray extends JScrollPane implements Runnable, ChangeListener, ActionListener {
        /**
         * Back reference used for the preview targets, the source pictures and the closing code.
         */
        private final ColorKLTPane pane;
        private EigenValue[] array;
        JPanel comps;
        Thread update;
        // read by the worker without a lock
        volatile long lastCall;
        volatile boolean killThread;
        /**
         * Pending weights, or null when nothing new is waiting. `blocked` is true while the worker
         * should sleep.
         */
        volatile double[] v;
        volatile boolean blocked, kltOrNot;

        public EigenValueArray(ColorKLTPane pane, int anz, boolean b) {
            this(pane, anz, new JComponent[anz], b);
        }

        public EigenValueArray(ColorKLTPane pane, int anz, JComponent[] comp, boolean kltOrNot) {
            super(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            this.pane = pane;
            this.comps = new JPanel(new GridLayout(0, 1));
            // The thread starts here, and `run` first waits for a notify from `stateChanged` or
            // `kill`.
            this.update = new Thread(this);
            this.lastCall = System.currentTimeMillis();
            this.killThread = false;
            this.blocked = true;
            this.update.start();
            setViewportView(comps);
            setBorder(new BevelBorder(BevelBorder.LOWERED));
            this.kltOrNot = kltOrNot;
            this.array = new EigenValue[anz];
            // Built from last to first, so that each earlier `EigenValue` can be given its
            // successor. A null entry in `comp` gives a row without a colour field.
            array[anz - 1] = comp[anz - 1] == null ? new EigenValue(1.0, 2.0) : new EigenValue(1.0, 2.0, comp[anz - 1]);

            for (int i = anz - 2; i >= 0; i--)
                array[i] = comp[i] == null ? new EigenValue(1.0, array[i + 1]) : new EigenValue(1.0, array[i + 1], comp[i]);

            for (int i = 0; i < array.length; i++) {
                comps.add(array[i]);
                array[i].addChangeListener(this);
            }
        }

        // Bevorzugte Größe: Platz für drei EigenValue-Zeilen
        @Override
        public Dimension getPreferredSize() {
            // Validated first so the preferred size reflects the laid-out row. For a row of 200x30
            // and a 15 px scroll bar: 215 x 95, and the height is then raised to 100.
            array[0].validate();
            Dimension d = array[0].getPreferredSize();
            d = new Dimension(d.width + getVerticalScrollBar().getPreferredSize().width,
                    3 * d.height + 5);
            if (d.width < 100)
                d.width = 250;
            if (d.height < 100)
                d.height = 100;
            return d;
        }

        public EigenValue getEigenValue(int i) {
            return array[i];
        }

        /**
         * Sets both flags and wakes the worker. Both the waits and the spin loop in `abarbeiten`
         * check `killThread`, so the worker ends.
         */
        synchronized public void kill() {
            this.killThread = true;
            blocked = false;
            notify();
        }

        public void run() {
            try {
                synchronized (this) {
                    wait();
                }
            } catch (InterruptedException e) {
            }

            // After a PictureException the error is shown and the state reset to blocked with no
            // values, so the loop waits for the next change.
            while (!killThread) {
                try {
                    abarbeiten();
                } catch (InterruptedException e) {
                } catch (PictureException e) {
                    GUIHelp.error(e);
                    blocked = true;
                    v = null;
                }
            }
        }

        private void abarbeiten() throws PictureException, InterruptedException {
            // Busy loop with `yield` until a change is pending and unblocked and 200 ms have
            // passed. A change at t=1000 checked at t=1150 keeps spinning; at t=1200 it proceeds.
            while (blocked || v == null || (System.currentTimeMillis() - lastCall < 200)) {
                if (killThread)
                    return;
                Thread.yield();
            }

            // The values are taken and cleared together, so a change made while these are
            // computed sets them again and is computed next.
            double[] w;
            synchronized (this) {
                w = v;
                blocked = true;
                v = null;
            }
            Picture result;
            // The KLT editor transforms the KLT preview back with the weights; the standard editor
            // weights the layers of the plain preview.
            if (kltOrNot) {
                result = pane.klt.kltToStandard(pane.kltPrevSource, w);
                pane.kltPreview.setPictureModel(result);
                pane.kltPreview.repaint();
            } else {
                result = pane.sourcePrev.getWeightedInstance(w);
                pane.rgbPreview.setPictureModel(result);
                pane.rgbPreview.repaint();
            }

            // The worker waits until the next stateChanged.
            Thread.sleep(50);
            // If `stateChanged` ran during the computation, `blocked` is already false and the
            // worker goes straight on to the new values.
            synchronized (this) {
                while (blocked)
                    wait();
            }
        }

        /**
         * Synchronized with the worker's take-and-clear block, so `v` and `blocked` change
         * together.
         */
        synchronized public void stateChanged(ChangeEvent e) {
            // A new array is built on every change. The worker takes whichever array v refers to
            // after the debounce.
            v = new double[array.length];
            for (int i = 0; i < v.length; i++)
                v[i] = array[i].getValue();

            // Each change restarts the 200 ms debounce.
            this.lastCall = System.currentTimeMillis();
            blocked = false;
            notify();
        }

        /**
         * Only `kltEigenVals` is registered on the buttons, so this one instance closes the dialog
         * for both editors.
         */
        public void actionPerformed(ActionEvent e) {
            String s = e.getActionCommand();
            // The strings must match the button labels, because a JButton's action command
            // defaults to its text.
            if (s.equals("OK"))
                pane.closingCode = OK;
            else if (s.equals("Abbrechen"))
                pane.closingCode = ABBORD;
            else
                return;
            // Both workers are stopped before `dispose`.
            pane.vorschauBeenden();
            pane.dispose();
        }

    }

    /**
     * Quadratisches Farbfeld, das in {@link EigenValue}
     * angezeigt wird.
     * 
     * @see EigenValue
     */
    private static class Chart extends JComponent {
        private final ColorKLTPane pane;
        private final Color c;

        public Chart(ColorKLTPane pane, Color c) {
            this.pane = pane;
            this.c = c;
            setBorder(new BevelBorder(BevelBorder.LOWERED));
        }

        @Override
        public Dimension getPreferredSize() {
            // Fixed 12x12 colour square.
            return new Dimension(12, 12);
        }

        @Override
        public void paintComponent(Graphics g) {
            g.setColor(c);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    private JComboBox comboBox = new JComboBox();

    /**
     * <tt>EigenValueArray</tt>-Objekte für Standard- und
     * KLT-Basis
     */
    EigenValueArray kltEigenVals, rgbEigenVals;

    /**
     * Initialisiert das Fenster mit seinen Konstruktorparametern
     * (Frame <tt>f</tt> und zu bearbeitendes Bild
     * <tt>source</tt>).
     * <p>
     * <b>Achtung:</b> Es können nur Farbbilder gefiltert werden,
     * die drei Ebenen besitzen.
     * 
     * @param f das Eigentümerfenster
     * @param source das zu verarbeitende Bild
     * @throws PictureException wenn source nicht drei
     *             Bildebenen hat
     */
    public ColorKLTPane(Frame f, Picture source)
            throws PictureException {
        super(f, "Karhunen-Loeve-Transformation auf dem Farbraum");

        // Checked before any KLT work, so a picture without exactly three layers throws before
        // anything is computed.
        if (source.getNumberOfLayers() != 3)
            throw new PictureException("Das Bild ist kein Farbbild");

        // Initialisiere
        this.source = source;
        // The previews feed the workers; the full-size pictures are only used by the getResult
        // methods.
        this.sourcePrev = source.getPreview();
        this.klt = new LayerKLT(this.source);
        this.kltSource = klt.standardToKlt(this.source);
        this.kltPrevSource = kltSource.getPreview();

        // Closing the window stops the workers, just as the buttons do.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                vorschauBeenden();
            }
        });

        // Bestimme Farben
        Chart[] comps = new Chart[3];
        comps[0] = new Chart(this, Color.red);
        comps[1] = new Chart(this, Color.green);
        comps[2] = new Chart(this, Color.blue);
        // Standardbasis
        this.rgbEigenVals = new EigenValueArray(this, 3, comps, false);
        // ermittle kl-Basis
        double[][] vecs = this.klt.getEigenVectors();
        for (int i = 0; i < 3; i++)
            comps[i] = new Chart(this, vectorToColor(vecs[i]));

        kltEigenVals = new EigenValueArray(this, 3, comps, true);

        // Both preview components start with the same unmodified preview until their worker sets a
        // new model.
        Picture prev = source.getPreview();
        kltPreview = new JPicture(prev);
        rgbPreview = new JPicture(prev);

        // Komponenten und Layouts der Oberfläche bestimmen
        Container c = getContentPane();
        c.setLayout(new BorderLayout());
        JPanel pane1 = new JPanel(new BorderLayout(10, 10));
        JPanel pane2 = new JPanel(new BorderLayout(10, 10));
        JPanel pane3 = new JPanel(new BorderLayout(10, 10));
        JPanel pane4 = new JPanel(new GridLayout(1, 5, 10, 10));

        JButton okButton = new JButton("OK");
        JButton calcelButton = new JButton("Abbrechen");

        // Kombinationsbox für wahlmöglichkeit die Bildbearbeitung
        comboBox.addItem("Std-Basis");
        comboBox.addItem("KLT-Basis");
        // The KLT basis is selected by default, so OK returns the KLT result unless the user
        // switches.
        comboBox.setSelectedItem("KLT-Basis");

        // Elemente in Oberfläche einfügen
        c.add("South", pane4);
        c.add("East", pane1);
        c.add("West", pane3);
        c.add("North", pane2);

        pane4.setBorder(new EmptyBorder(10, 10, 10, 10));
        pane4.add(okButton);
        pane4.add(calcelButton);
        pane4.add(new JPanel());
        pane4.add(new JPanel());

        JPanel pane5 = new JPanel(new GridLayout(0, 1));
        pane5.add(new JLabel("Zur Hervorhebung der unterschiedlichen Eigenschaften sind"));
        pane5.add(new JLabel("Manipulationen an Standard- und KLT-Basis nebeneinander möglich."));

        JPanel pane6 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        pane6.add(new JLabel("Die Schaltfläche OK bezieht sich auf die Darstellung zur "));
        pane6.add(comboBox);
        pane5.add(pane6);

        pane2.setBorder(new EmptyBorder(10, 10, 10, 10));
        pane2.add("West", new JPicture(prev));
        pane2.add("Center", pane5);

        JPanel pane7 = new JPanel(new BorderLayout());
        pane7.add("East", rgbPreview);

        pane3.setBorder(new TitledBorder(new EtchedBorder(), "Standardbasis"));
        pane3.add("North", pane7);
        pane3.add("Center", rgbEigenVals);

        JPanel pane8 = new JPanel(new BorderLayout());
        pane8.add("East", kltPreview);

        pane1.setBorder(new TitledBorder(new EtchedBorder(), "optimale KLT-Basis"));
        pane1.add("North", pane8);
        pane1.add("Center", kltEigenVals);

        okButton.addActionListener(kltEigenVals);
        calcelButton.addActionListener(kltEigenVals);

        prepareWindow();
    }

    /**
     * Ends both preview workers; the buttons and closing the window call it.
     */
    private void vorschauBeenden() {
        rgbEigenVals.kill();
        kltEigenVals.kill();
    }

    /**
     * Liefert das maniplierte Bild zurück.
     * 
     * @return das manipulierte Bild
     * @throws PictureException wenn Fehler auftreten
     */
    public Picture getResultingPicture() throws PictureException {
        // The selected item is compared with the label added to the combo box.
        if (comboBox.getSelectedItem().equals("KLT-Basis"))
            return getResultKLT();
        else
            return getResultStd();
    }

    public Picture getResultKLT() throws PictureException {
        double[] v = new double[3];
        for (int i = 0; i < v.length; i++)
            v[i] = kltEigenVals.getEigenValue(i).getValue();

        // Same weights as the preview, applied to the full-size KLT picture.
        return klt.kltToStandard(kltSource, v);
    }

    public Picture getResultStd() throws PictureException {
        double[] v = new double[3];
        for (int i = 0; i < v.length; i++)
            v[i] = rgbEigenVals.getEigenValue(i).getValue();

        // The weights scale the full-size source layers directly.
        return source.getWeightedInstance(v);
    }

    /**
     * Shifts the vector so its smallest entry is 0, then scales it to unit length to get colour
     * components in 0..1. For example, (-1,0,1) becomes (0,1,2), with length about 2.236, giving
     * (0, 0.447, 0.894). A zero vector or one not of length 3 gives black.
     */
    private static final Color vectorToColor(double[] v) {
        if (v.length != 3)
            return Color.black;

        double min = Math.min(v[0], Math.min(v[1], v[2]));
        if (min < 0)
            for (int i = 0; i < 3; i++)
                v[i] -= min;

        double d = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        if (d == 0)
            return Color.black;
        else
            return new Color((float) (v[0] / d), (float) (v[1] / d), (float) (v[2] / d));

    }
}
