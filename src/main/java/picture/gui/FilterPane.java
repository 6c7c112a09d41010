/*
 * Shows a settings dialog for a frequency-domain pass filter and keeps a PassFilter in step with
 * it. The constructor reads mode, radii, graduated flag, term and filter picture from the given
 * filter. It builds radio buttons, a card panel with slider, formula and file cards, and a preview
 * component, and registers that preview as listener of every control. The nested preview handles
 * all events: it copies the control state into the outer fields, pushes it into the filter through
 * update(), and paints a picture of the filter plus a profile strip. getResultingPicture applies
 * the configured filter to the source picture.
 */
package picture.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import picture.Complex;
import picture.FilterPicture;
import picture.Picture;
import picture.PictureException;
import picture.ProgressHandler;
import picture.Transformation;
import picture.filetype.PictureTypeFactory;
import picture.filter.FFT;
import picture.filter.PassFilter;
import picture.math.Term;

/** Dieser Dialog ermöglicht dem Benutzer, sinnvolle Werte für die Grenzen des Filters einzustellen. */
public class FilterPane extends DialogPane
{
    /**
     * Serves as the one listener for the dialog's controls and as the preview view. Being static,
     * it keeps no filter state of its own and reads and writes the fields of the FilterPane passed
     * to its constructor.
     */
    private static class FilterPreview extends JComponent implements ChangeListener, ActionListener
    {
        /**
         * Outline color of the radius rings drawn in paint; starts as red.
         */
        public Color kreisfarbe;
        private final FilterPane outer;

        public FilterPreview(FilterPane outer)
        {
            this.outer = outer;
            kreisfarbe = Color.red;
            // outer.filter must already be assigned when this runs, because the FilterPane
            // constructor builds the preview only after setting it.
            outer.updater.add(outer.filter);
            // paint draws several layers over each other; buffering shows only the finished
            // result.
            setDoubleBuffered(true);
        }

        public Dimension getPreferredSize()
        {
            // A 64-pixel square for the picture area plus the 20 pixels that paint reserves below
            // it for the profile strip.
            return new Dimension(64, 64 + 20);
        }

        public Dimension getMinimumSize()
        {
            // Minimum equals preferred, so layouts keep the 64 by 84 size.
            return getPreferredSize();
        }

        /**
         * Runs for each slider, radio button and checkbox change. It derives the mode from the
         * selected radio, switches the card and enables only the sliders that mode uses. It tracks
         * the file and graduated toggles and applies a moved slider through the clamping setters.
         * update() runs only when something that affects the filter changed. Setting a slider or
         * radio from here fires this method again, and that second pass finds the state already
         * applied.
         */
        public void stateChanged(ChangeEvent event)
        {
            // Filtereinstellungen übernehmen
            int mode = outer.filterart;
            // Mode before this event, kept so that a cancelled file choice can restore it.
            int vorher = mode;
            boolean invalidate = false;		// muss der Filter neu gesetzt werden?
            if (outer.bandpass.isSelected())
            {
                mode = BANDPASS;
                outer.cl.show(outer.cardPanel, "generisch");
                // Band pass uses both bounds, high pass only the inner one, low pass only the
                // outer one; a disabled slider keeps its value.
                outer.minRadius.setEnabled(true);
                outer.maxRadius.setEnabled(true);
            }
            else if (outer.hochpass.isSelected())
            {
                mode = HOCHPASS;
                outer.cl.show(outer.cardPanel, "generisch");
                outer.minRadius.setEnabled(true);
                outer.maxRadius.setEnabled(false);
            }
            else if (outer.tiefpass.isSelected())
            {
                mode = TIEFPASS;
                outer.cl.show(outer.cardPanel, "generisch");
                outer.minRadius.setEnabled(false);
                outer.maxRadius.setEnabled(true);
            }
            else if (outer.dateiFilter.isSelected())
            {
                mode = DATEI;
                outer.cl.show(outer.cardPanel, "datei");
            }
            else if (outer.freierFilter.isSelected())
            {
                mode = FORMEL;
                outer.cl.show(outer.cardPanel, "frei");
            }

            // A mode change always forces update(), even when the radii stay the same.
            if (mode != outer.filterart)
            {
                outer.filterart = mode;
                invalidate = true;
                outer.minRadius.repaint();
                outer.maxRadius.repaint();
            }

            // datei mirrors the file radio, so the two differ only in the event in which that
            // radio was just selected or deselected. The chooser opens only when no filter file
            // exists yet; a picture loaded earlier or taken from the given filter is reused.
            if (outer.datei != outer.dateiFilter.isSelected())
            {
                outer.datei = !outer.datei;
                invalidate = true;
                if (outer.datei && (outer.filterdatei == null))
                    filterdateiwaehlen();

                // When the chooser was cancelled and there is still no file, the filter type
                // selected before comes back with its radio button.
                if (outer.filterdatei == null)
                {
                    outer.filterart = vorher;
                    // Selecting the restored radio fires this method again, which shows that
                    // mode's card and sets its sliders.
                    if (vorher == FORMEL)
                        outer.freierFilter.setSelected(true);
                    else
                        new JRadioButton[] {outer.bandpass, outer.hochpass, outer.tiefpass}[vorher].setSelected(true);
                }
            }

            // Same toggle detection for the graduated checkbox.
            if (outer.graduell != outer.graduellerFilter.isSelected())
            {
                outer.graduell = !outer.graduell;
                invalidate = true;
            }

            // bisherige Radien merken, um Änderungen zu erkennen
            double ring1 = outer.kleinerRadius;
            double ring2 = outer.grosserRadius;

            // Only the slider that fired is read back, as hundredths; the other slider is then set
            // from the radius the setter may have pushed. Example: with the outer bound at 0.67,
            // dragging the inner slider to 80 gives kleinerRadius 0.80, raises grosserRadius to
            // 0.80 and sets maxRadius to 80.
            if (event.getSource() == outer.minRadius)
            {
                invalidate = true;
                setzeKleinenRadius(outer.minRadius.getValue() / 100.0);
                outer.maxRadius.setValue((int) (outer.grosserRadius * 100));
            }
            else if (event.getSource() == outer.maxRadius)
            {
                invalidate = true;
                setzeGrossenRadius(outer.maxRadius.getValue() / 100.0);
                outer.minRadius.setValue((int) (outer.kleinerRadius * 100));
            }

            // The radius comparison also catches bounds moved by the pushing in the setters.
            if (invalidate ||
                    ((ring1 != outer.kleinerRadius) || (ring2 != outer.grosserRadius)))
            {
                update();
                repaint();
            }
        }

        /**
         * Copies the settings into the shared PassFilter according to filterart, then hands it to
         * the updater again. In the pass modes the bounds are set before mode and graduated flag,
         * and an IllegalArgumentException from any of these is dropped without a message. In
         * formula mode the text is parsed again on each call; on a parse or arithmetic error a
         * message box appears and setFunction is not called.
         */
        private void update()
        {
            // Verwendet die aktuellen Einstellungen der GUI als neue Filterfunktion.
            switch (outer.filterart)
            {
                case FilterPane.HOCHPASS:
                case FilterPane.TIEFPASS:
                case FilterPane.BANDPASS:
                    try
                    {
                        outer.filter.setBounds(outer.kleinerRadius, outer.grosserRadius);
                        outer.filter.setMode(outer.filterart);
                        outer.filter.setGraduell(outer.graduell);
                    }
                    catch (IllegalArgumentException e)
                    {
                    }
                    break;
                case FilterPane.DATEI:
                    // File mode hands the filter the loaded picture; it scales it to the spectrum.
                    outer.filter.setPicture(outer.filterPicture);
                    break;
                case FilterPane.FORMEL:
                    try
                    {
                        outer.filter.setFunction(new Term(outer.formel.getText()));
                    }
                    catch (IllegalArgumentException e)
                    {
                        GUIHelp.error(e, "Syntaxfehler");
                    }
                    catch (ArithmeticException e)
                    {
                        GUIHelp.error(e);
                    }
                    break;
            }
            // This also runs after a dropped or reported error, so the updater always gets the
            // filter after a change.
            outer.updater.add(outer.filter);
            repaint();
        }

        /**
         * Handles Enter in the formula and file-name fields and the browse button. A JButton's
         * action command defaults to its label, so "durchsuchen" comes from the browse button,
         * while "speichern" writes the current filter as a picture file. Any other event from the
         * file-name field loads the typed path. Apart from the early returns while saving, each
         * path ends in update and repaint, so Enter in the formula field re-parses the term.
         */
        public void actionPerformed(ActionEvent event)
        {
            String befehl = event.getActionCommand();
            if (befehl.equals("speichern"))
            {
                Picture f = null;
                try
                {
                    // The filter is rendered at 64 by 64 pixels. Any exception from that is shown
                    // and ends the save.
                    f = ((PassFilter) outer.getTransformation()).createFilterPicture(64, 64);
                }
                catch (Exception e)
                {
                    GUIHelp.error(e);
                    return;
                }
                // A null picture means the current settings give no usable filter.
                if (f == null)
                {
                    GUIHelp.error(outer, "Die aktuelle Konfiguration führt nicht\nzu einem sinnvollen Filter.");
                    return;
                }
                // new File(".").getPath() is "."; cutting its last character leaves no directory
                // part, so the file lands in the working directory. Example: the first save in a
                // run writes filter1.pgm and the next filter2.pgm.
                String prefix = (new File(".")).getPath();
                prefix = prefix.substring(0, prefix.length() - 1);
                prefix = prefix + "filter";
                String filename = prefix + (++filterdateinummer) + ".pgm";
                try
                {
                    f.setFileName(filename);
                    GUIHelp.saveTo(outer, f, new File(filename));
                }
                catch (PictureException e)
                {
                    GUIHelp.error(e, "Fehler beim Schreiben der Datei.");
                }
            }
            else if (befehl.equals("durchsuchen"))
                filterdateiwaehlen();
            else if (event.getSource() == outer.filterdateiname)
            {
                // filterdatei and the pictures are assigned only after loading succeeds, so a bad
                // path leaves the earlier filter picture in use.
                try
                {
                    File datei = new File(outer.filterdateiname.getText());
                    Picture neuesBild = PictureTypeFactory.loadPicture(datei);
                    outer.filterdatei = datei;
                    outer.filterPicture = neuesBild;
                    outer.filterPreviewPicture = neuesBild.getPreview();
                }
                catch (IOException | PictureException e)
                {
                    GUIHelp.error(e, "Die angegebene Datei ist ungültig\noder existiert nicht.");
                    // After a failed load the old picture stays and the field shows its path
                    // again, or is emptied when no file was loaded yet.
                    outer.filterdateiname.setText(outer.filterdatei == null ? "" : outer.filterdatei.getPath());
                }
            }
            update();
            repaint();
        }

        /**
         * Opens a file chooser at the path in the name field, loads the chosen file as the filter
         * picture with a shrunk preview, and writes its path back into the field. A load error is
         * reported and the chooser opens again at the same path.
         */
        private void filterdateiwaehlen()
        {
            // dialog zum Auswählen der Datei und Laden
            // des Filterbildes
            boolean laden;
            File datei;
            String suchpfad = outer.filterdateiname.getText();
            // A blank field starts the chooser in the working directory.
            if (suchpfad.length() == 0)
                suchpfad = ".";

            // This repeats until a file loads. A cancelled chooser returns and keeps the earlier
            // file, or none.
            do
            {
                laden = true;
                datei = GUIHelp.openFile(outer, suchpfad);

                // A cancelled chooser leaves the name field untouched as well.
                if (datei == null)
                    return;

                try
                {
                    outer.filterPicture = PictureTypeFactory.loadPicture(datei);
                    outer.filterPreviewPicture = outer.filterPicture.getPreview();
                    // filterdatei is set last, after picture and preview both loaded. stateChanged
                    // checks it for null to learn whether a file was chosen.
                    outer.filterdatei = datei;
                }
                catch (IOException e)
                {
                    GUIHelp.error(e, "Fehler beim Laden der Datei\n" + datei.getName());
                    laden = false;
                }
                catch (PictureException e)
                {
                    GUIHelp.error(e, "Fehler beim Laden der Datei\n" + datei.getName());
                    laden = false;
                }
            }
            while (!laden);

            // Anzeige des Filterdateinamens aktualisieren
            outer.filterdateiname.setText(outer.filterdatei.getPath());

        }

        /**
         * Setzt den kleinen Radius des Filters.
         */
        public void setzeKleinenRadius(double r)
        {
            // Clamps to [0, 1], so 1.2 becomes 1 and -0.1 becomes 0. It then raises the outer
            // radius if needed, so kleinerRadius <= grosserRadius holds after every call.
            if (r < 0)
                r = 0;
            if (r > 1)
                r = 1;
            outer.kleinerRadius = r;
            if (outer.grosserRadius < outer.kleinerRadius)
                outer.grosserRadius = outer.kleinerRadius;
            repaint();
        }

        /**
         * Setzt den großen Radius des Filters.
         */
        public void setzeGrossenRadius(double r)
        {
            // Same clamping; the inner radius is lowered if needed. Example: with the inner radius
            // at 0.33, setting 0.2 here lowers the inner radius to 0.2 as well.
            if (r < 0)
                r = 0;
            if (r > 1)
                r = 1;
            outer.grosserRadius = r;
            if (outer.kleinerRadius > outer.grosserRadius)
                outer.kleinerRadius = outer.grosserRadius;
            repaint();
        }

        /**
         * Draws the filter picture in the upper area and, except in file mode, a profile strip
         * below it. Any exception while drawing the picture replaces it with a white square
         * crossed by two black lines. Causes include a filter picture not yet loaded or a term
         * that can't be parsed or yields no value.
         */
        public void paint(Graphics g)
        {
            Dimension dim = getSize();
            // The 20-pixel strip is left out, so the center is the center of the picture area.
            dim.height -= 20;
            int centerX = dim.width / 2;
            int centerY = dim.height / 2;
            // The picture square has the FFT preview's size, centered in that area. The formula
            // drawing, the outer-radius mask and the error cross all use this square.
            int sx = centerX - (outer.fftPreview.getWidth() / 2), ex = centerX + (outer.fftPreview.getWidth() / 2);
            int sy = centerY - (outer.fftPreview.getHeight() / 2), ey = centerY + (outer.fftPreview.getHeight() / 2);
            // Bild zeichnen:
            try
            {
                if (outer.filterart == DATEI)
                {
                    // bei PassFilter aus Datei wird nicht das FFT-Bild,
                    // sondern das Filterbild selbst angezeigt
                    g.drawImage(outer.filterPreviewPicture.getImage(),
                            sx, sy, this);
                }
                else if (outer.filterart == FORMEL)
                {

                    // Draws concentric discs from the outermost inwards, each filled red with
                    // intensity 255 times f(x), clamped to 0..255. Smaller discs cover larger
                    // ones, so each ring shows f at its own radius.
                    Term formel = new Term(outer.formel.getText());
                    String[] varnamen = {"x"};
                    Complex[] varwerte = new Complex[1];
                    // x grows by sqrt(2) per square width, so it reaches about 1 at the square's
                    // corners. Example: a 64-pixel square gives a multiplikator of about 0.0221
                    // and dx = 45, so the outermost disc has radius 45 and x is about 0.99.
                    double max = Math.sqrt(2);
                    double multiplikator = max / (ex - sx);
                    int nx = (sx + ex) / 2, ny = (sy + ey) / 2;
                    int dx = (int) (1 / multiplikator);
                    for (int i = dx; i > 0; i--)
                    {
                        varwerte[0] = new Complex(multiplikator * i, 0);
                        varwerte[0] = formel.einsetzen(varnamen, varwerte);
                        // A term without a value jumps to the catch below and draws the crossed
                        // square.
                        if (varwerte[0] == null)
                            throw new Exception();
                        double yd = varwerte[0].getRealPart();
                        int y = (int) (255 * yd);
                        if (y > 255) y = 255;
                        if (y < 0) y = 0;
                        g.setColor(new Color(y, 0, 0));
                        g.fillOval(nx - i, ny - i, 2 * i, 2 * i);
                    }
                    // Ränder mit der Hintergrundfarbe füllen
                    g.setColor(getBackground());
                    // The discs reach past the square, so the four margins are painted over with
                    // the background.
                    g.fillRect(0, 0, dim.width, sy);
                    g.fillRect(0, ey, dim.width, dim.height);
                    g.fillRect(0, 0, sx, dim.height);
                    g.fillRect(ex, 0, dim.width, dim.height);
                }
                else
                {
                    // bei allen anderen Filterarten soll gezeigt werden, wo welche
                    // Frequenzen ausgefiltert werden
                    g.drawImage(outer.fftPreviewImage, sx, sy, this);
                    // Except in low pass, the disc inside the inner radius is filled black,
                    // covering the frequencies removed there, and then outlined.
                    if (outer.filterart != TIEFPASS)
                    {
                        // kleiner Radius
                        g.setColor(Color.black);
                        int r1 = berechneRadius(outer.kleinerRadius);
                        g.fillOval(centerX - r1, centerY - r1, 2 * r1, 2 * r1);
                        g.setColor(kreisfarbe);
                        g.drawOval(centerX - r1, centerY - r1, 2 * r1, 2 * r1);
                    }
                    if (outer.filterart != HOCHPASS)
                    {
                        // großer Radius
                        g.setColor(Color.black);
                        // The polygon goes from the bottom middle around the square's edge back to
                        // the bottom middle. It then traces a circle of radius r1 starting at the
                        // circle's bottom point, so the area between square and circle is filled
                        // black. The r1 circle points step by 2π/(r1-1), so the last point returns
                        // to the circle's start.
                        int r1 = berechneRadius(outer.grosserRadius);
                        int n = 6 + r1;
                        int[] xpoints = new int[n], ypoints = new int[n];
                        xpoints[0] = centerX;
                        ypoints[0] = ey;
                        xpoints[1] = sx;
                        ypoints[1] = ey;
                        xpoints[2] = sx;
                        ypoints[2] = sy;
                        xpoints[3] = ex;
                        ypoints[3] = sy;
                        xpoints[4] = ex;
                        ypoints[4] = ey;
                        xpoints[5] = centerX;
                        ypoints[5] = ey;
                        for (int i = 6; i < 6 + r1; i++)
                        {
                            xpoints[i] = centerX - (int) (r1 * Math.sin((i - 6) * 2 * Math.PI / (r1 - 1)));
                            ypoints[i] = centerY + (int) (r1 * Math.cos((i - 6) * 2 * Math.PI / (r1 - 1)));
                        }
                        g.fillPolygon(xpoints, ypoints, n);
                        g.setColor(kreisfarbe);
                        g.drawOval(centerX - r1, centerY - r1, 2 * r1, 2 * r1);
                    }
                }
            }
            catch (Exception e)
            {
                // Error marker: the picture square is made white and crossed by its two diagonals.
                g.setColor(Color.white);
                g.fillRect(sx, sy, ex - sx, ey - sy);
                g.setColor(Color.black);
                g.drawLine(sx, sy, ex, ey);
                g.drawLine(sx, ey, ex, sy);
            }
            // "Diagramm" zeichnen:
            if ((dim.width >= 2) && (outer.filterart != DATEI))
            {
                // The strip starts 4 pixels below the picture area. y0 is its baseline and y1 its
                // top, so lang is -12 and a filter value of 1 is drawn 12 pixels above the
                // baseline.
                int y, oldy, dy = dim.height + 2 + 2;
                g.setColor(Color.black);
                g.fillRect(0, dy, dim.width, 16);
                g.setColor(Color.green);
                int y0 = dy + 14, y1 = dy + 2;
                int lang = y1 - y0;
                // Column i stands for radius 1 - i*dw, so the left edge is radius 1 and the middle
                // is radius 0. Each segment is drawn a second time, mirrored on the right half.
                double dw = 2.0 / dim.width;
                // r0 and r1 are the columns where the radius equals the inner and outer bound.
                // Example: width 64 with bounds 0.33 and 0.67 gives r0 = 21.44 and r1 = 10.56, so
                // the hard band pass is 1 in columns 11 through 21.
                double r0 = dim.width * (1 - outer.kleinerRadius) / 2,
                        r1 = dim.width * (1 - outer.grosserRadius) / 2;
                switch (outer.filterart)
                {
                    case BANDPASS:
                        // The starting value at radius 1 is 0 for hard band pass and low pass and
                        // 1 for hard high pass, which matches their rules at the edge.
                        oldy = y0 + (int) (lang * (outer.graduell ?
                                FilterPicture.bandpass(1,
                                        outer.kleinerRadius,
                                        outer.grosserRadius) :
                                0));
                        for (int i = 1; i < (dim.width / 2) + 1; i++)
                        {
                            y = y0 + (int) (lang * (outer.graduell ? FilterPicture.bandpass(1 - i * dw,
                                    outer.kleinerRadius, outer.grosserRadius) :
                                    (i < r0) && (i > r1) ? 1.0 : 0));
                            g.drawLine(i - 1, oldy, i, y);
                            g.drawLine(dim.width - i - 1, oldy, dim.width - i - 2, y);
                            oldy = y;
                        }
                        break;
                    case HOCHPASS:
                        oldy = y0 + (int) (lang * (outer.graduell ?
                                FilterPicture.highpass(1, outer.kleinerRadius) :
                                1));
                        for (int i = 1; i < (dim.width / 2) + 1; i++)
                        {
                            y = y0 + (int) (lang * (outer.graduell ? FilterPicture.highpass(1 - i * dw,
                                    outer.kleinerRadius) :
                                    i < r0 ? 1 : 0.0));
                            g.drawLine(i - 1, oldy, i, y);
                            g.drawLine(dim.width - i - 1, oldy, dim.width - i - 2, y);
                            oldy = y;
                        }
                        break;
                    case TIEFPASS:
                        oldy = y0 + (int) (lang * (outer.graduell ?
                                FilterPicture.lowpass(1, outer.grosserRadius) :
                                0.0));
                        for (int i = 1; i < (dim.width / 2) + 1; i++)
                        {
                            // Columns right of r1 lie inside the outer bound, where low pass lets
                            // frequencies through.
                            y = y0 + (int) (lang * (outer.graduell ? FilterPicture.lowpass(1 - i * dw, outer.grosserRadius) :
                                    i > r1 ? 1 : 0));
                            g.drawLine(i - 1, oldy, i, y);
                            g.drawLine(dim.width - i - 1, oldy, dim.width - i - 2, y);
                            oldy = y;
                        }
                        break;
                    case FORMEL:
                        // Evaluates the term from x = 1 at the edge down toward 0 in the middle. A
                        // null first value skips the curve; a later null or any exception stops it
                        // and leaves the part drawn so far.
                        try
                        {
                            Term formel = new Term(outer.formel.getText());
                            String[] varnamen = {"x"};
                            Complex[] varwerte = new Complex[1];
                            double multiplikator = 2.0 / dim.width;
                            varwerte[0] = new Complex(1, 0);
                            varwerte[0] = formel.einsetzen(varnamen, varwerte);
                            if (varwerte[0] == null)
                                break;
                            oldy = y0 + (int) (lang * varwerte[0].getRealPart());
                            for (int i = 0; i < dim.width / 2; i++)
                            {
                                varwerte[0] = new Complex(1 - i * multiplikator, 0);
                                varwerte[0] = formel.einsetzen(varnamen, varwerte);
                                y = y0 + (int) (lang * varwerte[0].getRealPart());
                                // The curve is clamped to the strip's height, between baseline and
                                // top.
                                if (y > y0)
                                    y = y0;
                                if (y < y1)
                                    y = y1;
                                g.drawLine(i - 1, oldy, i, y);
                                g.drawLine(dim.width - i - 1, oldy, dim.width - i - 2, y);
                                oldy = y;
                            }
                        }
                        catch (Exception e)
                        {
                        }
                        break;
                }
            }

            return;
        }

        /** Berechnet den wirklichen Radius, der für das Zeichnen
         *  verwendet wird. */
        private int berechneRadius(double proportion)
        {
            // Scales the proportion by half the smaller of width and full height, strip included.
            // Example: a 64 by 84 component and 0.5 give 16 and 21, so the result is 16.
            Dimension dim = getSize();
            int r1 = (int) (proportion * dim.width / 2.),
                    r2 = (int) (proportion * dim.height / 2.),
                    r0;
            if (r2 < r1)
                r0 = r2;
            else
                r0 = r1;
            return r0;
        }

    }

    /**
     * Counter for the names of saved filter files. It is shared by all dialogs and incremented
     * before each save, so names start at filter1.pgm.
     */
    private static int filterdateinummer = 0;
    // Filter-Art:
    private final static int HOCHPASS = 1;
    private final static int TIEFPASS = 2;
    /**
     * BANDPASS, HOCHPASS and TIEFPASS must stay 0, 1 and 2, because stateChanged uses them to
     * index an array of their radio buttons.
     */
    private final static int BANDPASS = 0;
    private final static int DATEI = 10;
    private final static int FORMEL = 11;
    /**
     * Current mode, written only by stateChanged from the selected radio; update and paint switch
     * on it.
     */
    public int filterart = BANDPASS;
    public double kleinerRadius = 0.33;	// Radius der inneren Grenze in Prozent [0 .. 1]
    public double grosserRadius = 0.67;	// Radius der äußeren Grenze in Prozent [0 .. 1]
    /**
     * graduell and datei mirror the checkbox and the file radio, so stateChanged can detect a
     * toggle by comparing each with its control.
     */
    private boolean graduell = false;
    private boolean datei = false;
    private Picture pic;
    private PassFilter filter;
    /**
     * FFT of the source preview. In paint only its width and height are used, to place the picture
     * square.
     */
    private Picture fftPreview;
    private Image fftPreviewImage;       // FFT-Bild (verkleinert)
    /**
     * File of the filter picture, null until one loads. The constructor sets it to the working
     * directory when the given filter already has a picture, so stateChanged treats a file as
     * present.
     */
    private File filterdatei;
    private Picture filterPicture;
    private Picture filterPreviewPicture;  // Filterbild (verkleinert)
    // Komponenten der grafischen Oberfläche:
    private JRadioButton hochpass = new JRadioButton("Hochpassfilter");
    private JRadioButton tiefpass = new JRadioButton("Tiefpassfilter");
    private JRadioButton bandpass = new JRadioButton("Bandpassfilter");
    private JRadioButton dateiFilter = new JRadioButton("Filterdatei");
    private JRadioButton freierFilter = new JRadioButton("frei");
    /**
     * The radius sliders run over 0..100, read as hundredths of the 0..1 proportion.
     */
    private JSlider minRadius = new JSlider(0, 0, 100, 33);
    private JSlider maxRadius = new JSlider(0, 0, 100, 66);
    private JCheckBox graduellerFilter = new JCheckBox("graduell");
    private JTextField formel = new JTextField("1");
    private JButton durchsuchen = new JButton("durchsuchen");
    private JTextField filterdateiname = new JTextField("", 20);
    /**
     * Switches cardPanel between the cards "generisch", "frei" and "datei".
     */
    CardLayout cl = new CardLayout();
    private FilterPreview ringe;		// Vorschau des Filters - FFT-Bild, das von farbigen Ringen eingefaßt ist
    private Container cardPanel;

    /** Standard-Filter */
    public FilterPane(Frame parent, Picture pic)
        throws PictureException
    {
        // Starts from a PassFilter with bounds 0.33 and 0.66; all other settings come from that
        // filter.
        this(parent, pic, new PassFilter(0.33, 0.66));
    }

    /**
     * Erzeugt das Dialogfenster.
     *
     * @param parent das Parent-Fenster für den Dialog.
     */
    public FilterPane(Frame parent, Picture pic, PassFilter filter)
        throws PictureException
    {
        super(parent, "Filtereinstellungen", pic);
        // The filter has to be assigned before the FilterPreview below is built, because its
        // constructor passes it to the updater.
        this.filter = filter;
        // The settings are read from the filter up front and applied only after the listeners
        // exist.
        Term funktion = filter.getFunction();
        double[] radien = filter.getBounds();
        int filterart = filter.getMode();
        Picture filterBild = filter.getPicture();
        boolean graduell = filter.isGraduell();

        // FFT-Bild initialisieren
        fftPreview = (new FFT()).of(pic.getPreview());
        // Image verkleinern
        fftPreviewImage = fftPreview.getShiftedInstance(32, 32).getImage();

        // The preview exists before the controls get their listeners, because it is their
        // listener.
        ringe = new FilterPreview(this);
        Container content = getContentPane();
        Container panel1 = new JPanel(new GridLayout(0, 1));
        Container panel2 = new JPanel(new BorderLayout(10, 10));
        cardPanel = new JPanel(cl);                    // Hier hinein kommen alle Kartenkomponenten
        Container panel4 = new JPanel(new GridLayout(0, 1, 10, 10));
        JPanel panel5 = new JPanel(new BorderLayout(10, 10));
        Container panel6 = new JPanel(new BorderLayout());
        Container panel7 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        Container panel8 = new JPanel(new GridLayout(0, 1));
        JPanel panel9 = new JPanel(new BorderLayout(10, 10));
        Container panel10 = new JPanel(new GridLayout(0, 1));
        this.formel.setFont(new Font("Monospaced", Font.PLAIN, 14));

        // Panel 1: Links - Filterauswahl
        panel1.add(hochpass);
        panel1.add(tiefpass);
        panel1.add(bandpass);
        panel1.add(freierFilter);
        panel1.add(dateiFilter);

        // Panel 2: Mitte - Filterauswahl (Kartenkomponente)
        cardPanel.add("generisch", panel4);
        cardPanel.add("frei", panel9);
        cardPanel.add("datei", panel5);

        // Innenring
        panel4.add(new JLabel("Innenring"));
        panel4.add(minRadius);
        panel4.add(new JLabel("Außenring"));
        panel4.add(maxRadius);
        panel4.add(graduellerFilter);

        // Filterdateiauswahl
        panel8.add(new JLabel("Wählen Sie die Datei aus,"));
        panel8.add(new JLabel("deren Inhalt als Filterfunktion"));
        panel8.add(new JLabel("verwendet werden soll."));
        ((JPanel) panel5).setBorder(new EmptyBorder(10, 10, 10, 10));
        panel5.add("Center", panel8);
        panel5.add("South", panel6);
        panel6.add("North", filterdateiname);
        panel6.add("South", panel7);
        panel7.add(durchsuchen);

        // Formelauswahl
        panel10.add(new JLabel("Geben Sie einen von x abhängigen Term"));
        panel10.add(new JLabel("ein. Durch diesen Term wird auf dem"));
        panel10.add(new JLabel("Intervall [0, 1] die verwendete"));
        panel10.add(new JLabel("Filterfunktion definiert."));
        panel10.add(new JPanel());
        ((JPanel) panel9).setBorder(new EmptyBorder(10, 10, 10, 10));
        panel9.add("Center", panel10);
        panel9.add("South", this.formel);

        // Rechts - Filtervorschau
        panel2.add("Center", ringe);

        // Hineinpacken in's Hauptfenster
        content.add("West", panel1);
        content.add("Center", cardPanel);
        content.add("East", panel2);

        // Listener
        this.formel.addActionListener(ringe);
        filterdateiname.addActionListener(ringe);
        minRadius.addChangeListener(ringe);
        maxRadius.addChangeListener(ringe);
        hochpass.addChangeListener(ringe);
        tiefpass.addChangeListener(ringe);
        bandpass.addChangeListener(ringe);
        freierFilter.addChangeListener(ringe);
        dateiFilter.addChangeListener(ringe);
        graduellerFilter.addChangeListener(ringe);
        durchsuchen.addActionListener(ringe);

        // Gruppierung
        ButtonGroup b = new ButtonGroup();
        b.add(hochpass);
        b.add(tiefpass);
        b.add(bandpass);
        b.add(dateiFilter);
        b.add(freierFilter);

        // Defaultwerte setzen
        this.graduell = graduell;
        graduellerFilter.setSelected(graduell);
        // A filter picture from the given filter is reused; the field shows "?" because no path is
        // known.
        if (filterBild != null)
        {
            this.filterdatei = new File(".");
            this.filterdateiname.setText("?");
            this.filterPicture = filterBild;
            this.filterPreviewPicture = filterBild.getPreview();
        }

        // Modus des PassFilters
        switch (filterart)
        {
            case BANDPASS: bandpass.setSelected(true); break;
            case HOCHPASS:hochpass.setSelected(true); break;
            case TIEFPASS: tiefpass.setSelected(true); break;
            // datei is set before the radio is selected, so stateChanged sees no toggle and opens
            // no chooser.
            case PassFilter.FILE: datei = true; dateiFilter.setSelected(true);
                cl.show(cardPanel, "datei");
                break;
            case PassFilter.TERM: freierFilter.setSelected(true);
                cl.show(cardPanel, "frei");
                break;
        }
        // When setValue moves a slider, stateChanged reads it back, so the stored radius becomes
        // the slider value over 100. Example: a bound of 0.335 gives slider 33 and a radius of
        // 0.33.
        kleinerRadius = radien[0];
        minRadius.setValue((int) (kleinerRadius * 100));
        grosserRadius = radien[1];
        maxRadius.setValue((int) (grosserRadius * 100));
        if (funktion != null)
            this.formel.setText(funktion.toString());
        // Anzeigen
        ringe.update();
        prepareWindow();
        ringe.repaint();
    }

    public Transformation getTransformation()
    {
        // Returns the shared filter that the controls change in place.
        return filter;
    }

    public Picture getResultingPicture()
        throws PictureException
    {
        // Applies the configured filter to the dialog's source picture. The progress range is set
        // to four times the source width before filtering, and a null filter is reported as a
        // PictureException.
        Picture source = getSource();
        ProgressHandler progressHandler = source.getProgressHandler();
        if (progressHandler != null)
            progressHandler.setBounds(0, 4 * source.getWidth());
        PassFilter filter = (PassFilter) getTransformation();
        if (filter == null)
            throw new PictureException("Fehler bei der Erzeugung des Filters");
        return filter.of(source);
    }

}
