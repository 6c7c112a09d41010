package picture.gui;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import picture.Picture;
import picture.PictureException;
import picture.Transformation;
import picture.filter.MorphFilter;

/**
 * Dialogbox fuer das Setzen von Morphparametern
 * @see picture.filter.MorphFilter
 */



public class MorphPane extends DialogPane {
	private JComboBox filterArt = new JComboBox();
	private MorphFilter morphFilter;
	private JSlider groesse;
	private MorphPane.EventListener ev = new MorphPane.EventListener();
	private class EventListener implements ChangeListener, ItemListener {
		public EventListener() {}
		public void itemStateChanged(ItemEvent e) {
			// Type codes follow the order of addItem: Median 1, Minimum 2, Maximum 3.
			int wert = filterArt.getSelectedIndex()+1;
			// A selection change also fires a deselect event; the comparison keeps updater from
			// getting the filter twice.
			if (morphFilter.getType() != wert) {
				morphFilter.setType(wert);
				updater.add(morphFilter);
			}
		}
		public void stateChanged(ChangeEvent e) {
			int wert = groesse.getValue();
			// Only an actual change of radius is passed on.
			if (morphFilter.getRadius() != wert) {
				morphFilter.setRadius(wert);
				updater.add(morphFilter);
			}
		}
	}
	/**
	 * Erzeugt eine neue Dialogbox zur Festlegung von Filterart und Filter-Radius eines Morphfilters.
	 * Jede Aenderung des Filters wird an den Updater weitergegeben.
	 * 
	 * @param frame Das Parentframe
	 * @param pic Das Bild, das mit dem Filter transformiert wird
	 * 
	 * @see MorphFilter#MorphFilter
	 */
	public MorphPane(Frame frame, Picture pic) throws PictureException {
		this(frame, pic, new MorphFilter());
	}
	/**
	 * @see #MorphPane(Frame, Picture)
	 */
	public MorphPane(Frame frame, Picture pic, MorphFilter filter) throws PictureException {
		super(frame, "Morphfilter", pic);
		morphFilter = filter;
		// The slider starts at the filter's current radius and allows 0 to 20.
		groesse = new JSlider( JSlider.HORIZONTAL, 0, 20, morphFilter.getRadius() );
		Container contentPane = getContentPane();
		contentPane.add("West", filterArt);
		contentPane.add("South", groesse);
		filterArt.addItem("Median");
		filterArt.addItem("Minimum");
		filterArt.addItem("Maximum");
		// The listener is attached after the items are added and the filter's own type is
		// selected, so neither selection fires an event.
		filterArt.setSelectedIndex(morphFilter.getType()-1);
		filterArt.addItemListener(ev);
	    groesse.setMajorTickSpacing(2);
	    groesse.setMinorTickSpacing(1);
	    groesse.setSnapToTicks(true);
	    groesse.setPaintTicks(true);
	    groesse.setPaintLabels(true);
	    groesse.addChangeListener(ev);
	    prepareWindow();
		// Passes the initial filter once before any change.
		updater.add(morphFilter);
	}
	/**
	 * Liefert den aktuellen Morphfilter zurueck
	 */
	public Transformation getTransformation() {
		return morphFilter;
	}
}
