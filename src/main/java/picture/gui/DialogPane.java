/*
 * Provides a modal dialog base for picture transformations, showing the original picture and a
 * live preview side by side above a settings panel that subclasses fill, with OK, cancel and save
 * buttons below. Subclasses pass transformations to a background PreviewUpdater thread, which
 * waits until submissions pause, renders only the newest one onto the preview, and then sleeps
 * until the next submission. The button and window listener stops that thread and records a
 * closing code. After the dialog closes, getResultingPicture applies the subclass's
 * getTransformation to the full source picture.
 */
package picture.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import picture.DefaultTransformation;
import picture.Picture;
import picture.PictureException;
import picture.ProgressHandler;
import picture.ProgressViewableTransformation;
import picture.Transformation;

public abstract class DialogPane extends JDialog {

	/**
	 * Values returned by getClosingCode; WINDOW_CLOSING stays in place when the dialog is closed
	 * through its window frame instead of a button.
	 */
	public static final int
		OK       = 1,
		ABBORD   = 2,
		WINDOW_CLOSING = 3;

	/*
	 * Aktualisiert die Vorschau in einem eigenen Thread; nur der zuletzt
	 * eingereichte Auftrag wird berechnet.
	 */
	protected static final class PreviewUpdater extends Thread {

		/**
		 * stirb ends the run loop; blockiert keeps the thread waiting after a render until add or
		 * kill clears it.
		 */
		private boolean stirb, blockiert;
		private Vector auftraege;
		/**
		 * Each add moves this 100 ms ahead, so a quick burst of adds, say at 1000, 1030 and 1060
		 * ms, is rendered once, with the last request, from 1160 ms on.
		 */
		private long auftragszeit;

		private final DialogPane pane;

		public PreviewUpdater(DialogPane pane) {
			this.pane = pane;
			stirb = false;
			blockiert = false;
			auftraege = new Vector();
			auftragszeit = 0;
			// One below the normal priority of 5.
			setPriority (4);
			// The thread runs from construction onward; kill is the only way to end it.
			start();
		}

		/**
		 * A null request is ignored; otherwise the waiting render loop is woken.
		 */
		public synchronized void add(Transformation trans) {
			if (trans == null) return;
			synchronized (auftraege) {
				auftraege.addElement(trans);
				auftragszeit=System.currentTimeMillis()+100;
			}
			blockiert = false;
			notify();
		}

		public synchronized void kill() {
			stirb = true;
			blockiert = false;
			notify();
		}

		/**
		 * An InterruptedException just repeats the loop; a PictureException from rendering resets
		 * the cursor and the thread goes on with later requests.
		 */
		public void run() {
			while (!stirb)
				try {
					abarbeiten();
				} catch (InterruptedException e) {
				} catch (PictureException p) {
					if (pane.changeCursor)
						pane.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}
		}

		private void abarbeiten() throws InterruptedException, PictureException {
			Transformation trans;
			// Busy-waits with yield until a request exists and its 100 ms delay has passed, or
			// until kill is called.
			while ((auftraege.size() == 0)||(System.currentTimeMillis()<auftragszeit)) {
				if (stirb) return;
				Thread.yield();
			}
			synchronized (this) {
				// Older pending requests are dropped without being rendered. The flag is set with
				// the taking, under add's lock, so a request added while this one is drawn clears
				// it again and is drawn next.
				trans = (Transformation) auftraege.lastElement();
				auftraege.removeAllElements();
				blockiert = true;
			}
			if (pane.changeCursor)
				pane.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			// Renders against sourcePreview, which setSourcePreview can replace.
			pane.jpreview.setPictureModel((trans.of(pane.sourcePreview)).getPreview());
			pane.jpreview.repaint();
			if (pane.changeCursor)
				pane.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				// Runs whether or not the cursor is changed.
				Thread.sleep(50);
			synchronized (this) {
				while (blockiert) wait();
			}
		}

	}

	/**
	 * One instance serves as both window listener and button listener; it tells the buttons apart
	 * by the action commands set in the constructor.
	 */
	private static class EventListener extends WindowAdapter implements ActionListener {

		private final DialogPane pane;

		private EventListener(DialogPane pane) {
			this.pane = pane;
		}

		public void windowClosing(WindowEvent w) {
			pane.updater.kill();
		}

		public void actionPerformed (ActionEvent ae) {
			String action = ae.getActionCommand();
			if (action.equals ("OK")) {
				pane.closingCode=OK;
				pane.updater.kill();
				pane.dispose();
			}
			else if (action.equals ("Abbrechen")) {
				pane.closingCode=ABBORD;
				pane.updater.kill();
				pane.dispose();
			}
			else if (action.equals ("Speichern")) {
				// Requires the subclass's getTransformation to return a DefaultTransformation, or
				// this cast throws.
				DefaultTransformation trf=(DefaultTransformation) pane.getTransformation();
				GUIHelp.saveFilter(pane, trf, new File(trf.getPreferredFileName()));
			}
		}
	};

	protected int closingCode = WINDOW_CLOSING;

	private JPicture jpreview;
	public boolean changeCursor = false;
	/**
	 * Field initializers run before either constructor body, so the thread exists, and may be
	 * killed, before the layout is built.
	 */
	protected final PreviewUpdater updater = new PreviewUpdater(this);

	protected final Picture source;
	private Picture sourcePreview;

	/**
	 * Panel handed to subclasses through the overridden getContentPane; the second constructor
	 * places it inside the titled settings border.
	 */
	private Container rahmen = new JPanel (new BorderLayout(10,10));

	/**
	 * Without a source there is no preview: rahmen becomes the real content pane and the updater
	 * is stopped at once.
	 */
	public DialogPane(Frame frame, String titel) {
		super (frame, titel, true);
		source = null;
		rahmen=super.getContentPane();
		addWindowListener(new DialogPane.EventListener(this));
		updater.kill();
	}

	public DialogPane(Frame frame, String titel, Picture source) throws PictureException {
		super (frame, titel, true);
		Container contentPane;
		JPicture jsource;
		Container dialoginnen;
		Container einstellungen ;
		Container inneneinstellungen;
		Container vorschauen;
		JPanel buttons;
		JButton ok;
		JButton abbord;
		JButton save;

		// super is needed here because getContentPane is overridden to return rahmen.
		contentPane=super.getContentPane();
		dialoginnen=new JPanel(new BorderLayout(10,10));
		buttons=new JPanel(new GridLayout(1,5,10,10));
		inneneinstellungen=new JPanel(new BorderLayout());
		vorschauen=new JPanel(new BorderLayout());
		ok=new JButton("OK");
		abbord=new JButton("Abbrechen");
		save=new JButton("Speichern");
		contentPane.setLayout(new BorderLayout());
		((JPanel) dialoginnen).setBorder(new EmptyBorder(10,10,10,10));
		if (source == null) {
			// The thread is stopped before throwing so that it does not outlive the failed dialog.
			updater.kill();
			throw new PictureException ("Ungültiges Bild.");
		} else {
			this.source = source;
			sourcePreview = source.getPreview ();
			jsource = new JPicture (sourcePreview);
			jpreview=new JPicture(sourcePreview);
			inneneinstellungen.add("Center", jsource);
			inneneinstellungen.add("South", new JLabel ("Original", JLabel.CENTER));
			vorschauen.add("Center", jpreview);
			vorschauen.add("South", new JLabel ("Vorschau", JLabel.CENTER));
			dialoginnen.add("West", inneneinstellungen);
			dialoginnen.add("East", vorschauen);
		}
		einstellungen=new JPanel(new BorderLayout());
		((JPanel) einstellungen).setBorder(new TitledBorder(BorderFactory.createEtchedBorder (), "Einstellungen"));
		einstellungen.add("Center", rahmen);
		buttons.setBorder(new EmptyBorder(10,10,10,10));
		buttons.add(ok);
		buttons.add(abbord);
		buttons.add(save);
		buttons.add(new JPanel());
		contentPane.add("North", dialoginnen);
		contentPane.add("Center", einstellungen);
		contentPane.add("South", buttons);
		EventListener listener=new EventListener(this);
		ok.setActionCommand("OK");
		ok.addActionListener(listener);
		abbord.setActionCommand("Abbrechen");
		abbord.addActionListener(listener);
		save.setActionCommand("Speichern");
		save.addActionListener(listener);
		addWindowListener(listener);
	}

	/**
	 * Centers the packed dialog; a 600×400 dialog on a 1920×1080 screen is placed at (660, 340).
	 */
	public void prepareWindow () {
		Dimension me;
		Dimension bildschirm;
		pack();
		bildschirm = Toolkit.getDefaultToolkit().getScreenSize();
		me = getSize();
		setLocation ((bildschirm.width-me.width)/2, (bildschirm.height-me.height)/2);
	}

	public Picture getSource() {
		return source;
	}

	public void setSourcePreview(Picture sourcePreview) {
		this.sourcePreview = sourcePreview;
	}

	public Container getContentPane() {
		return rahmen;
	}

	public Transformation getTransformation() {
		return null;
	}

	/**
	 * When the transformation reports progress steps and a handler exists, the handler's range is
	 * set to 0 to that step count before the full source is transformed.
	 */
	public Picture getResultingPicture () throws PictureException {
		ProgressHandler ph=source.getProgressHandler();
		Transformation trf=getTransformation();
		if ((trf instanceof ProgressViewableTransformation)&&(ph!=null))
			ph.setBounds(0, ((ProgressViewableTransformation) trf).getNumberOfProgressSteps(source));
		return getTransformation().of(source);
	}

	public int getClosingCode() {
		return closingCode;
	}
}
