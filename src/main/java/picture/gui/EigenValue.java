package picture.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Minischieberegler mit Aktivierungsbutton.
 * Beim Aktivieren aller Regler und Regeln mit Maximalwerten ergeben sich die Eigenwerte.
 */
public class EigenValue extends JPanel {

	/**
	 * Runs 0..100 as a percentage of max; the shown value is position*max/100, e.g. 37 with max 10
	 * gives 3.7.
	 */
	private JSlider slider;
	private JCheckBox checkBox=new JCheckBox();
	private JLabel text=new JLabel("");
	private JComponent chart=null;
	private double lambda;
	private double max;
	/**
	 * Subordinate slider; it shares this slider's max and is switched off along with it.
	 */
	private EigenValue next=null;
	private EventListener ev=new EventListener(this);
	private Vector changeListeners=new Vector();
	private boolean eastWest=true;

	private static class EventListener extends MouseAdapter implements ItemListener, ChangeListener {
		private final EigenValue owner;
		private EventListener(EigenValue ei) {
			this.owner=ei;
		}
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount()==2) {
				// A double click restores the initial eigenvalue.
				owner.setValue(owner.lambda);
			}
		}
		public void stateChanged(ChangeEvent e) {
			// Also fires when setValue moves the slider; setValue then overwrites this rounded
			// text with the exact value.
			owner.text.setText(""+owner.slider.getValue()*owner.max/100);
			owner.fireChangeEvent();
		}
		public void itemStateChanged(ItemEvent e) {
			owner.setEnabled(owner.checkBox.isSelected());
			owner.fireChangeEvent();
		}
	}

	/**
	 * Regler mit Maximalwert 2 lambda.
	 * @param lambda der in den Regler einzutragende Eigenwert
	 */
	public EigenValue(double lambda) {
		this(lambda,2*lambda);
	}

	/**
	 * Regler mit Maximalwert <tt>max</tt>.
	 * @param lambda der in den Regler einzutragende Eigenwert
	 * @param max der Maximalwert des Reglers
	 */
	public EigenValue(double lambda, double max) {
		this(lambda,max,null);
	}

	/**
	 * Regler mit Maximalwert <tt>max</tt>. <tt>chart</tt> wird zu Demonstrationszwecken eingefügt.
	 * @param lambda der in den Regler einzutragende Eigenwert
	 * @param max der Maximalwert des Reglers
	 * @param chart Demonstrationsgrafik des Reglers
	 */
	public EigenValue(double lambda, double max, JComponent chart) {
		this(lambda,max,chart,true);
	}

	public EigenValue(double lambda, double max, JComponent chart, boolean eastWest) {
		this.lambda=lambda;
		this.max=max;
		this.chart=chart;
		this.eastWest=eastWest;
		initGUI();
	}

	/**
	 * Regler mit Maximalwert <tt>next.max</tt>. <tt>next</tt> wird sofort untergeordnet.
	 * @param lambda der in den Regler einzutragende Eigenwert
	 * @param next der untergeordnete Eigenwert
	 */
	public EigenValue(double lambda, EigenValue next) {
		this(lambda,next,null);
	}

	/**
	 * Regler mit Maximalwert <tt>next.max</tt>. <tt>next</tt> wird sofort untergeordnet.
	 * @param lambda der in den Regler einzutragende Eigenwert
	 * @param next der untergeordnete Eigenwert
	 * @param chart Demonstrationsgrafik des Reglers
	 */
	public EigenValue(double lambda, EigenValue next, JComponent chart) {
		this(lambda,next,chart,true);
	}

	public EigenValue(double lambda, EigenValue next, JComponent chart, boolean eastWest) {
		this.next=next;
		this.lambda=lambda;
		// next must not be null; it is not added to this panel, so the caller has to lay it out.
		this.max=next.max;
		this.chart=chart;
		this.eastWest=eastWest;
		initGUI();
	}

	/**
	 * Ein- bzw. ausschalten des Reglers. Der Regler wird nur bei erfolgter Aktivierung eingeschaltet.
	 * Inferiore Regler werden ebenfalls deaktiviert.
	 * @param enable (De-)Aktivieren
	 */
	public void setEnabled(boolean enable) {
		// Enabling is refused while the checkbox is unchecked.
		if ((enable)&&(!(checkBox.isSelected()))) return;
		// Disabling cascades down the whole chain.
		if (next!=null) next.setEnabledRadikal(enable);
		slider.setEnabled(enable);
		if (enable)
			text.setText(""+(slider.getValue()*max/100));
		else
			text.setText("0");
	}

	private void setEnabledRadikal(boolean enable) {
		setEnabled(enable);
		// Also locks the checkbox, so a subordinate slider cannot be re-enabled on its own while a
		// superior one is off.
		checkBox.setEnabled(enable);
		fireChangeEvent();
	}

	private void initGUI() {
		setLayout(new BorderLayout());
		// Truncates to whole percent: lambda 3.33 with max 10 starts at 33, while the text still
		// shows 3.33.
		slider=new JSlider(JSlider.HORIZONTAL,0,100,(int) (100*(lambda/max)));
		checkBox.setSelected(true);
		text.setText(""+lambda);
		Container south=new JPanel(new FlowLayout(FlowLayout.LEFT,5,0));
		this.add("South",south);
		Container innen=new JPanel(new FlowLayout(FlowLayout.LEFT,5,0));
		this.add("North",innen);
		innen.add(checkBox);
		innen.add(slider);
		if (chart!=null)
			south.add (chart);
		south.add(text);
		slider.addChangeListener(ev);
		slider.addMouseListener(ev);
		checkBox.addItemListener(ev);
	}

	private void setValue(double lambda) {
		slider.setValue((int) (lambda*100/max));
		text.setText(""+lambda);
	}

	/**
	 * Gibt den aktuellen Eigenwert aus.
	 * @return aktueller Eigenwert
	 */
	public double getValue() {
		// Yields 0 when unchecked or when switched off by a superior slider.
		return (checkBox.isSelected()&&slider.isEnabled())?slider.getValue()*max/100: 0;
	}

	public void addChangeListener(ChangeListener cl) {
		changeListeners.addElement(cl);
	}

	private void fireChangeEvent() {
		Enumeration en=changeListeners.elements();
		ChangeEvent ce=new ChangeEvent(this);
		while (en.hasMoreElements()) ((ChangeListener) en.nextElement()).stateChanged(ce);
	}

	public static void main(String[] arguments) {
		JFrame f=new JFrame("Test");
		try {
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
			SwingUtilities.updateComponentTreeUI(f);
		} catch (Exception e) {
			e.printStackTrace();
		}
		f.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent w) {
				System.exit(0);
			}
		});
		Container 
			b=new JPanel(new GridLayout(0,1));
		EigenValue[] c=new EigenValue[5];
		c[4]=new EigenValue(Math.random()*5,10);
		// Builds a chain in which each slider is superior to the next one; all of them inherit max
		// 10 from c[4].
		for (int i=3;i>=0;i--) c[i]=new EigenValue(Math.random()*5,c[i+1]);
		for (int i=0;i<5;i++) b.add(c[i]);
		f.getContentPane().add(b);
		f.pack();
		f.setVisible(true);
	}
}
