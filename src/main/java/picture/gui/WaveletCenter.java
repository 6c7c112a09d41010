/*
 * Builds a dialog that previews the continuous wavelet transform of a one-dimensional signal
 * against a chosen wavelet. Both curves are held as 128 samples in Graph components. Each can be
 * drawn with the mouse, typed as a formula in x, or picked from fixed shapes; the signal can also
 * come from row sums, column sums or a draggable line cut through the first layer of a given
 * picture. One shared EventListener sends every combo-box, text-field, button and graph
 * mouse-release event back to the dialog. After changing the graph data, those handlers call
 * updatePreview, which reads both graphs and the a and b bounds and redraws a 64 by 64 preview.
 * getResultingPicture repeats the same transform at the square size typed by the user.
 */
package picture.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

import picture.Complex;
import picture.Layer;
import picture.Picture;
import picture.math.Term;

public class WaveletCenter extends DialogPane {

  /**
   * The single variable bound when a formula is evaluated; setData(Term) pairs it with the
   * one-element arrays in xComplex.
   */
  private static final String[] variableNames={"x"};

  /**
   * Editable plot of a fixed number of samples, drawn so that +max sits at the top edge and -max
   * at the bottom, with axes crossing in the middle; pressing and dragging writes samples from the
   * pointer position.
   */
  private static final class Graph extends JComponent implements MouseMotionListener,MouseListener{

    private final int breite=128;
    private final double[] data=new double[breite];
    /**
     * One-element argument array per slot, filled in the constructor with 5*i/127-2.5, so slot 0
     * holds -2.5, slot 127 holds 2.5, and formulas are sampled over that range.
     */
    private final Complex[][] xComplex=new Complex[breite][1];
    /**
     * Half-height of the vertical range, used by both painting and the mouse mapping; setData
     * resets it, while mouse edits leave it unchanged.
     */
    private double max=1;
    private Color farbe=Color.red;
    private boolean editierbar=true;
    /**
     * xAlt and yAlt hold the last index and value written by the mouse; w and h are the size
     * captured at press and stay 0 until the first press, so mouseDragged returns early before
     * then.
     */
    private int xAlt,w,h;
    private double yAlt;
    public Graph(){
      this.setDoubleBuffered(true);
      this.setBorder(new EtchedBorder());
      this.addMouseMotionListener(this);
      this.addMouseListener(this);
      for(int i=0;i<breite;i++){
        xComplex[i][0]=new Complex(5.0*i/(breite-1)-2.5,0);
      }
    }
    public Dimension getPreferredSize(){
      return new Dimension(breite,96);
    }
    public void setColor(Color x){
      this.farbe=x;
    }
    public Color getColor(){
      return farbe;
    }
    public void setEditable(boolean x){
      this.editierbar=x;
    }
    public boolean isEditable(){
      return editierbar;
    }
    /**
     * The slot ranges are contiguous and the last one ends at 128, so every slot is overwritten
     * for any non-empty input; with more than 128 inputs some ranges are empty and those inputs
     * only affect max. An empty array leaves the samples unchanged and max becomes 1.
     */
    public void setData(double[] x){
      max=0;
      for(int i=0;i<x.length;i++){
        // This resamples input of any length onto the 128 slots: input i fills slots from
        // i*128/n up to, not including, (i+1)*128/n. For n=64, input 1 fills slots 2 and 3.
        for(int j=i*data.length/x.length;j<(i+1)*data.length/x.length;j++) data[j]=x[i];
        if(Math.abs(x[i])>max) max=Math.abs(x[i]);
      }
      // Adds 10 percent headroom, so a peak magnitude of 2 gives max 2.2 and the curve stays clear
      // of the edges.
      max*=1.1;
      // An all-zero or empty input would leave max at 0, and painting and mouse mapping divide by
      // max.
      if(max==0) max=1;
      this.repaint();
    }
    /**
     * Evaluates the term at each slot's x, keeps only the real part, then lets the array overload
     * rescale max; exceptions from evaluating the term reach the caller.
     */
    public void setData(Term f){
      double[] d=new double[breite];
      for(int i=0;i<breite;i++){
        d[i]=f.einsetzen(variableNames,xComplex[i]).getRealPart();
      }
      setData(d);
    }
    /**
     * Returns a copy, so the transform code cannot change the samples shown in the graph.
     */
    public double[] getData(){
      double[] x=new double[data.length];
      for(int i=0;i<data.length;i++){
        x[i]=data[i];
      }
      return x;
    }
    /**
     * Wraps each sample as a new Complex with zero imaginary part on every call.
     */
    public Complex[] getComplexData(){
      Complex[] x=new Complex[data.length];
      for(int i=0;i<data.length;i++){
        x[i]=new Complex(data[i],0);
      }
      return x;
    }
    public void mouseMoved(MouseEvent e){}
    public void mouseClicked(MouseEvent e){}
    public void mouseEntered(MouseEvent e){}
    public void mouseExited(MouseEvent e){}
    public void mouseReleased(MouseEvent e){}
    /**
     * Records the starting point, then runs the drag step, so a single click sets one sample. The
     * pixel x maps to x*127/w clamped to 0..127; with w=128, pixel 64 gives index 63. The pixel y
     * maps linearly from +max at row 0 to -max at row h.
     */
    public void mousePressed(MouseEvent e){
      if(!editierbar) return;
      w=this.getSize().width;h=this.getSize().height;
      xAlt=Math.max(0,Math.min(data.length-1,e.getX()*(data.length-1)/w));
      yAlt=max-2*e.getY()*max/h;
      mouseDragged(e);
    }
    public void mouseDragged(MouseEvent e){
      if(!editierbar || w==0 || h==0) return;
      int x=Math.max(0,Math.min(data.length-1,e.getX()*(data.length-1)/w));
      double y=max-2*e.getY()*max/h;
      // When the pointer skips slots between two events, every slot from the old index to the new
      // one is set on a straight line, so fast strokes leave no gaps. From index 10, value 0, to
      // index 14, value 1, slots 10 to 14 receive 0, 0.25, 0.5, 0.75 and 1.
      if(x!=xAlt){
        int x1=Math.min(x,xAlt),x2=Math.max(x,xAlt);
        // y1 and y2 follow the swap of x1 and x2, so y1 always belongs to the lower index.
        double y1=x1==x?y:yAlt,y2=x1==x?yAlt:y;
        for(int i=x1;i<=x2;i++){
          data[i]=y1+(i-x1)*(y2-y1)/(x2-x1);
        }
      }else data[x]=y;
      xAlt=x;yAlt=y;
      this.repaint();
    }
    public void paintComponent(Graphics g){
      Dimension d=getSize();
      g.setColor(Color.white);
      g.fillRect(0,0,d.width,d.height);
      g.setColor(Color.black);
      g.drawLine(0,d.height/2,d.width,d.height/2);
      g.drawLine(d.width/2,0,d.width/2,d.height);
      g.setColor(farbe);
      // faktor maps value +max to row 0 and -max to the bottom row; with height 96 and max 1,
      // value 0 lands on row 48. Sample i is placed at i*width/128, so the last point falls just
      // short of the right edge.
      double faktor=d.height/(2*max);
      int x1=0,y1=(int)((max-data[0])*faktor);
      for(int i=1;i<data.length;i++){
        int x2=i*d.width/data.length,y2=(int)((max-data[i])*faktor);
        g.drawLine(x1,y1,x2,y2);
        x1=x2;y1=y2;
      }
    }
  }
  /**
   * One instance per dialog, holding that dialog and reading its private fields directly; buttons
   * are told apart by action command, text fields and combo boxes by event source.
   */
  private static final class EventListener extends MouseAdapter implements ActionListener,ItemListener{
    private final WaveletCenter center;
    private EventListener(WaveletCenter center){this.center=center;}
    public void actionPerformed(ActionEvent e){
      String t=e.getActionCommand();
      Object q=e.getSource();
      if(t.equals("OK")){
        center.closingCode=OK;
        center.dispose();
      }else if(t.equals("Abbrechen")){
        center.closingCode=ABBORD;
        center.dispose();
      }else if(q instanceof JTextField){
        try{
          if(q==center.signalFormel){
            center.signal.setData(new Term(center.signalFormel.getText()));
          }else if(q==center.waveletFormel){
            center.wavelet.setData(new Term(center.waveletFormel.getText()));
          }
          center.updatePreview();
        }catch(ArithmeticException ex){
          GUIHelp.error(ex);
        }catch(IllegalArgumentException ex){
          GUIHelp.error(ex,"Syntaxfehler im Funktionsterm");
        }
      }
    }
    /**
     * Runs once per item event; JComboBox fires one event for the deselected item and one for the
     * selected item, and both read the new selection, so a change does its work twice.
     */
    public void itemStateChanged(ItemEvent e){
      String t="";
      // All flags start false, so any option that does not set one turns off mouse drawing, the
      // formula field or the cut handles.
      boolean formelEnableS=false,editierbarS=false,editierbarPicS=false;
      Object q=e.getSource();
      if(q==center.signals){
        t=(String)center.signals.getSelectedItem();
        if(t.equals("frei (Maus)")){
          editierbarS=true;
        }else if(t.equals("frei (Formel)")){
          try{
            formelEnableS=true;
            // Parse errors are ignored here; the graph keeps its old data, and the now enabled
            // field lets the user correct the formula and press Enter.
            center.signal.setData(new Term(center.signalFormel.getText()));
          }catch(Exception ex){}
        }else if(t.equals("Chirp")){
          center.signal.setData(new Term("sin(exp(1.5 * x))"));
        }else if(t.equals("Zeilensummen im Bild")){
          // This return skips the flag updates and updatePreview, so the editing state of the
          // previous choice stays as it was.
          if(center.pic==null){
            GUIHelp.error("Es ist kein Quellbild bekannt.");
            return;
          }
          // One value per picture row, summing layer 0 across all columns; setData then resamples
          // the height-long array onto the 128 slots.
          double[] data=new double[center.pic.getHeight()];
          for(int i=0;i<data.length;i++){
            for(int j=0;j<center.pic.getWidth();j++){
              data[i]+=center.pic.getLayer(0).getValue(j,i);
            }
          }
          center.signal.setData(data);
        }else if(t.equals("Spaltensummen im Bild")){
          if(center.pic==null){
            GUIHelp.error("Es ist kein Quellbild bekannt.");
            return;
          }
          // Same as row sums, but one value per column summed down all rows.
          double[] data=new double[center.pic.getWidth()];
          for(int i=0;i<data.length;i++){
            for(int j=0;j<center.pic.getHeight();j++){
              data[i]+=center.pic.getLayer(0).getValue(i,j);
            }
          }
          center.signal.setData(data);
        }else if(t.equals("Schnitt im Bild")){
          if(center.pic==null){
            GUIHelp.error("Es ist kein Quellbild bekannt.");
            return;
          }
          // Enabling the picture editor below immediately samples the signal along the current
          // cut.
          editierbarPicS=true;
        }
        // Order matters: for the cut option this call overwrites the signal data before the
        // preview is recomputed.
        center.myJPicture.setEditable(editierbarPicS);
        center.signal.setEditable(editierbarS);
        center.signalFormel.setEnabled(formelEnableS);
      }else if(q==center.wavelets){
        t=(String)center.wavelets.getSelectedItem();
        boolean formelEnable=false,editierbar=false;
        if(t.equals("frei (Maus)")){
          editierbar=true;
        }else if(t.equals("frei (Formel)")){
          formelEnable=true;
          try{
            center.wavelet.setData(new Term(center.waveletFormel.getText()));
          }catch(Exception ex){}
        }else if(t.equals("Haar-Wavelet")){
          // Built-in wavelets are fixed formulas, sampled over the same x range as typed formulas.
          center.wavelet.setData(new Term("rect(0,0.5,x)-rect(0.5,1,x)"));
        }else if(t.equals("Top-Hat-Wavelet")){
          center.wavelet.setData(new Term("rect(-0.5,0.5,x)-rect(-1.5,-0.5,x)/2-rect(0.5,1.5,x)/2"));
        }else if(t.equals("Mexican-Hat")){
          center.wavelet.setData(new Term("(1-(2*x)^2)*exp(-(2*x)^2/2)"));
        }else if(t.equals("Morlet-Wavelet")){
          center.wavelet.setData(new Term("sin((2*x)^2/2)*exp(-(2*x)^2/2)"));
        }
        center.wavelet.setEditable(editierbar);
        center.waveletFormel.setEnabled(formelEnable);
      }
      center.updatePreview();
    }
    /**
     * This listener is only added to the two graphs, so the cast holds; the preview is recomputed
     * after a stroke only when that graph accepts mouse edits.
     */
    public void mouseReleased(MouseEvent e){
      Object o=e.getSource();
      if(((Graph)o).isEditable()) center.updatePreview();
    }
  }
  /**
   * Model handed to JPicture when no picture exists; in that case MyJPicture paints its own
   * crossed square instead.
   */
  private static final Picture errorpic=new Picture().getPreview();
  /**
   * Source picture thumbnail drawn in the largest centred square; while editable, it shows a green
   * line between two draggable handles whose positions define the cut sampled into the signal.
   */
  private static final class MyJPicture extends JPicture implements MouseListener,MouseMotionListener {
    private final WaveletCenter center;
    private boolean bildVorhanden=false,editierbar=false;
    /**
     * Handle coordinates in pixels relative to the top-left corner of the centred square; the cut
     * starts on the diagonal from (0,0) to (63,63).
     */
    private int[][] schnitt={{0,0},{63,63}};
    private final int hitRadius=3;
    private boolean istAmEditieren=false;
    private int pkt=0;
    public MyJPicture(WaveletCenter center, Picture pic){
      super(pic==null ? errorpic : pic);
      this.center=center;
      // Replaces the dialog's pic with the picture passed here; the dialog passes its preview, so
      // after construction the sums and the cut read the preview.
      center.pic=pic;
      bildVorhanden=pic!=null;
      this.setDoubleBuffered(true);
      this.addMouseListener(this);
      this.addMouseMotionListener(this);
    }
    public boolean isEditable(){
      return editierbar;
    }
    public void setEditable(boolean x){
      // Editing is possible only when a picture exists; the non-short-circuit & gives the same
      // result as && for booleans.
      editierbar=x&bildVorhanden;
      repaint();
      if(editierbar) updateSignal();
    }
    public void mouseDragged(MouseEvent e){
      if(!istAmEditieren)return;
      Dimension pref=getSize();
      int wd=pref.width,ht=pref.height;
      int minDim=Math.min(wd,ht);
      int translateX=(wd-minDim)/2;
      int translateY=(ht-minDim)/2;
      // Clamping keeps the handle inside the square even when the drag leaves the component.
      schnitt[pkt][0]=Math.max(0,Math.min(minDim-1,e.getX()-translateX));
      schnitt[pkt][1]=Math.max(0,Math.min(minDim-1,e.getY()-translateY));
      updateSignal();
      this.repaint();
    }
    public void mousePressed(MouseEvent e){
      Dimension pref=getSize();
      int wd=pref.width,ht=pref.height;
      int minDim=Math.min(wd,ht);
      int translateX=(wd-minDim)/2;
      int translateY=(ht-minDim)/2;
      int x=e.getX()-translateX;
      int y=e.getY()-translateY;
      pkt=-1;
      istAmEditieren=false;
      // When both handles lie within the hit radius, the second one wins. If neither is hit, or the
      // cut is not shown, pkt stays -1 and the drag step returns before using it.
      for(int i=0; i<2; i++){
        if(editierbar && Math.abs(x-schnitt[i][0])<=hitRadius && Math.abs(y-schnitt[i][1])<=hitRadius){
          pkt=i;
          istAmEditieren=true;
        }
      }
      // Moves a grabbed handle to the press point right away; with no handle grabbed, the drag
      // step returns at once.
      mouseDragged(e);
    }
    public void mouseReleased(MouseEvent e){
      istAmEditieren=false;
      if(editierbar) updateSignal();
      // Refreshes the preview on every release, even when no handle was dragged.
      center.updatePreview();
    }
    public void mouseMoved(MouseEvent e){}
    public void mouseClicked(MouseEvent e){}
    public void mouseEntered(MouseEvent e){}
    public void mouseExited(MouseEvent e){}
    /**
     * Samples layer 0 at 200 evenly spaced integer points, from (x0,y0) at i=0 to (x1,y1) at
     * i=199. Each handle coordinate c maps to c*size/64; for a picture 256 wide, c=32 gives column
     * 128. setData then resamples the 200 values onto 128 slots, so some of them are dropped.
     */
    private void updateSignal(){
      if(center.pic==null) return;
      double[] data=new double[200];
      int x0=schnitt[0][0]*center.pic.getWidth()/64;
      int y0=schnitt[0][1]*center.pic.getHeight()/64;
      int x1=schnitt[1][0]*center.pic.getWidth()/64;
      int y1=schnitt[1][1]*center.pic.getHeight()/64;
      for(int i=0;i<200;i++){
        int x=x0+i*(x1-x0)/199;
        int y=y0+i*(y1-y0)/199;
        data[i]=center.pic.getLayer(0).getValue(x,y);
      }
      center.signal.setData(data);
    }
    public void paintComponent(Graphics g){
      Dimension pref=getSize();
      int wd=pref.width,ht=pref.height;
      int minDim=Math.min(wd,ht);
      int x0=(wd-minDim)/2;
      int x1=(wd+minDim)/2;
      int y0=(ht-minDim)/2;
      int y1=(ht+minDim)/2;
      if(!bildVorhanden){
        g.setColor(Color.white);
        g.fillRect(x0,y0,minDim,minDim);
        g.setColor(Color.black);
        g.drawLine(x0,y0,x1,y1);
        g.drawLine(x0,y1,x1,y0);
      }else{
        super.paintComponent(g);
        if(!editierbar) return;
        g.setColor(Color.black);
        // Black squares one pixel outside and one pixel inside the green handle square drawn below
        // frame each handle.
        for(int i=0;i<2;i++) g.drawRect(schnitt[i][0]-hitRadius+x0-1,schnitt[i][1]-hitRadius-1+y0,2*hitRadius+2,2*hitRadius+2);
        for(int i=0;i<2;i++) g.drawRect(schnitt[i][0]-hitRadius+x0+1,schnitt[i][1]-hitRadius+1+y0,2*hitRadius-2,2*hitRadius-2);
        g.setColor(Color.green);
        g.drawLine(schnitt[0][0]+x0,schnitt[0][1]+y0,schnitt[1][0]+x0,schnitt[1][1]+y0);
        for(int i=0;i<2;i++) g.drawRect(schnitt[i][0]-hitRadius+x0,schnitt[i][1]-hitRadius+y0,2*hitRadius,2*hitRadius);
      }
    }
  }
  /**
   * The listener is created with this during field initialisation, before the constructor body
   * runs; it only stores the reference.
   */
  private Graph signal=new Graph(),wavelet=new Graph();
  private JComboBox wavelets=new JComboBox();
  private JComboBox signals=new JComboBox();
  private JTextField waveletFormel=new JTextField("exp(-x^2/2)",20);
  private JTextField signalFormel=new JTextField("sin(1/x)",20);
  private JTextField startA=new JTextField("0.001",5),zielA=new JTextField("1",5);
  private JTextField startB=new JTextField("-1",5),zielB=new JTextField("1",5);
  private JTextField bildgroesse=new JTextField("128",6);
  private Picture pic=null;
  private JPicture ergebnis=new JPicture(new Picture().getPreview());
  private MyJPicture myJPicture;
  private EventListener listener=new EventListener(this);

  /**
   * Without a picture, the row sum, column sum and cut options report an error and leave the
   * signal unchanged.
   */
  public WaveletCenter(JFrame donator){this(donator,null);}
  public WaveletCenter(JFrame donator, Picture pic){
    super(donator,"kontinuierliche Wavelettransformation");
    // Only layer 0 is used by the sums and the cut, so extra layers are dropped.
    if(pic!=null && pic.getNumberOfLayers()>1){
      Layer[] layers=new Layer[1];
      layers[0]=pic.getLayer(0);
      pic=new Picture(layers);
    }
    JPanel panel=new JPanel(new BorderLayout(10,10));
    getContentPane().add(panel);
    this.pic=pic;
    myJPicture=new MyJPicture(this,pic==null ? null : pic.getPreview());
    Container c1=new JPanel(new BorderLayout());
    Container c1s=new JPanel(new GridLayout(0,1,5,5));
    Container c2=new JPanel(new BorderLayout());
    Container c2s=new JPanel(new GridLayout(0,1,5,5));
    Container c3=new JPanel(new BorderLayout());
    Container c4=new JPanel(new BorderLayout());
    Container c5=new JPanel(new GridLayout(1,0,10,10));
    Container c6=new JPanel(new GridLayout(0,1,5,5));
    Container c7=new JPanel(new GridLayout(1,0,5,5));
    Container c8=new JPanel(new GridLayout(1,0,5,5));
    Container c9=new JPanel(new GridLayout(1,0,5,5));
    Container c10=new JPanel(new BorderLayout(10,10));
    AbstractButton btnOKButton=new JButton("OK");
    AbstractButton btnAbort=new JButton("Abbrechen");
    panel.add("West",c1);panel.add("Center",c2);panel.add("East",c10);
    c1.add("Center",signal);c1.add("South",c1s);
    c1s.add(new JLabel("Signal"));
    c1s.add(signalFormel);
    c1s.add(signals);
    c2.add("Center",wavelet);c2.add("South",c2s);
    c2s.add(new JLabel("Wavelet"));
    c2s.add(waveletFormel);
    c2s.add(wavelets);
    c10.add("West",c4);c10.add("East",c3);
    c10.add("South",c6);
    c3.add("West",ergebnis);
    c3.add("South",new JLabel("Vorschau"));
    c4.add("West",myJPicture);
    c4.add("South",new JLabel("Original"));
    c5.add(btnOKButton);c5.add(btnAbort);c5.add(new JPanel());
    panel.add("South",c5);
    c7.add(startA);c7.add(new JLabel(" < a <"));c7.add(zielA);
    c8.add(startB);c8.add(new JLabel(" < b <"));c8.add(zielB);
    c9.add(new JLabel("Bildgröße:"));c9.add(bildgroesse);
    c6.add(c7);c6.add(c8);
    c6.add(c9);
    panel.setBorder(new EmptyBorder(10,10,10,10));
    Font f=new Font("Monospaced",Font.PLAIN,14);
    // Both formula fields start disabled; itemStateChanged enables one only for the formula
    // option.
    waveletFormel.setFont(f);waveletFormel.setEnabled(false);
    waveletFormel.addActionListener(listener);
    signalFormel.setFont(f);signalFormel.setEnabled(false);
    signalFormel.addActionListener(listener);
    startA.setFont(f);startA.addActionListener(listener);
    startB.setFont(f);startB.addActionListener(listener);
    zielA.setFont(f);zielA.addActionListener(listener);
    zielB.setFont(f);zielB.addActionListener(listener);
    // Each graph also listens to its own mouse events; both listeners receive the release.
    wavelet.addMouseListener(listener);
    signal.addMouseListener(listener);
    btnOKButton.addActionListener(listener);
    btnOKButton.setActionCommand("OK");
    btnAbort.addActionListener(listener);
    btnAbort.setActionCommand("Abbrechen");
    // The first addItem selects that item before the listener is attached, so no event fires then;
    // setSelectedItem after attaching the listener then loads the Mexican hat.
    wavelets.addItem("frei (Maus)");
    wavelets.addItem("frei (Formel)");
    wavelets.addItem("Haar-Wavelet");
    wavelets.addItem("Top-Hat-Wavelet");
    wavelets.addItem("Mexican-Hat");
    wavelets.addItem("Morlet-Wavelet");
    wavelets.addItemListener(listener);
    wavelets.setSelectedItem("Mexican-Hat");
    signals.addItem("frei (Maus)");
    signals.addItem("frei (Formel)");
    signals.addItem("Chirp");
    signals.addItem("Zeilensummen im Bild");
    signals.addItem("Spaltensummen im Bild");
    signals.addItem("Schnitt im Bild");
    signals.addItemListener(listener);
    // Without a picture no signal item event fires, so the signal graph keeps its zero samples and
    // default editable state, matching the preselected mouse option.
    if(pic!=null) signals.setSelectedItem("Schnitt im Bild");
    // Needed because without a picture no item event triggers the first preview.
    updatePreview();
    pack();
    Dimension abmessungen=Toolkit.getDefaultToolkit().getScreenSize();
    Dimension groesse=getSize();
    this.setLocation((abmessungen.width-groesse.width)/2,(abmessungen.height-groesse.height)/2);
  }

  /**
   * Empty variable lists mean the bounds and the size are evaluated as constant formulas, so input
   * such as 1/1000 is accepted.
   */
  private static final String[] einsetzvar=new String[0];
  private static final Complex[] einsetzzahl=new Complex[0];
  /**
   * If one bound fails to parse, the bounds parsed before it keep their new values and the rest
   * keep the defaults shown; when zielA fails, startA is used but zielA, startB and zielB stay 1,
   * -1 and 1.
   */
  private void updatePreview(){
    double startA=0.001,zielA=1,startB=-1,zielB=1;
    try{
      startA=new Term(this.startA.getText()).einsetzen(einsetzvar,einsetzzahl).getRealPart();
      zielA=new Term(this.zielA.getText()).einsetzen(einsetzvar,einsetzzahl).getRealPart();
      startB=new Term(this.startB.getText()).einsetzen(einsetzvar,einsetzzahl).getRealPart();
      zielB=new Term(this.zielB.getText()).einsetzen(einsetzvar,einsetzzahl).getRealPart();
    }catch(ArithmeticException ex){
      GUIHelp.error(ex);
    }catch(Exception ex){
      GUIHelp.error(ex, "Fehler bei den Grenzen von a und b");
    }
    int nA=64,nB=64;
    Picture pic=getWaveletTransform(wavelet.getData(),signal.getData(),nA,nB,startA,zielA,startB,zielB);
    ergebnis.setPictureModel(pic);
    ergebnis.repaint();
  }

  /**
   * The first index steps scale a, the second shift b, each evenly from start to end inclusive;
   * with 64 steps from 0.001 to 1, a grows by 0.999/63, about 0.01586. Each value is the integral
   * divided by sqrt(a), so startA must stay above 0. With nA or nB of 1, 0.0/0 gives NaN for the
   * only a or b.
   */
  public Picture getWaveletTransform(double[] wavelet,double[] signal,int nA,int nB,double startA,double zielA,double startB,double zielB){
    double[][] layer=new double[nA][nB];
    for(int i=0;i<nA;i++){
      for(int j=0;j<nB;j++){
        double a=startA+i*(zielA-startA)/(nA-1);
        double b=startB+j*(zielB-startB)/(nB-1);
        layer[i][j]=integral(wavelet,a,b,signal)/Math.sqrt(a);
      }
    }
    Layer[] layers=new Layer[1];
    layers[0]=new Layer(layer);
    return new Picture(layers);
  }

  // Simpson-Regel auf [fl,fr]
  private double integral(double[] wavelet,double a,double b,double[] signal){
    // The signal is 0 outside [-5,5) and the scaled wavelet outside [b-5a,b+5a), so only their
    // overlap counts.
    double fl=Math.max(-5,b-5*a),fr=Math.min(5,b+5*a);
    int passes=50;
    double x=fl;
    double h=(fr-fl)/passes;
    // Simpson weight 1 for the left end point.
    double erg=wert(signal,x)*wert(wavelet,(x-b)/a);
    // The weights run 1,4,2,...,2,4,1, so passes must stay even for the last inner weight to be 4.
    // With 50 passes, h is a fiftieth of the overlap, a/5 for a narrow wavelet. Without an overlap
    // fl>fr, and every point lies outside one of the graphs, so the sum is 0.
    int faktor=4;
    for(int i=1;i<passes;i++){
      x+=h;
      erg+=faktor*wert(signal,x)*wert(wavelet,(x-b)/a);
      faktor=faktor==4?2:4; 
    }
    // The right end point is taken directly from fr rather than from the running sum of h, and
    // gets weight 1.
    erg+=wert(signal,fr)*wert(wavelet,(fr-b)/a);
    // Simpson scaling; for a=0.5 and b=0, the limits are -2.5 and 2.5 and h is 0.1.
    erg*=h/3;
    return erg;
  }

  // Abtastwerte decken das Intervall [-5,5) ab, außerhalb 0
  private double wert(double[] data,double x){
    // Truncation picks the sample to the left of x; with 128 samples, x=0 gives index 64, and x=5
    // gives 128, which returns 0. The cast truncates toward zero, so x=-5.01 still gives index 0.
    int index=(int)((x+5.0)/10.0*data.length);
    if(index<0 || index>=data.length) return 0;
    return data[index];
  }
  /**
   * Square transform of the size typed in the size field; unlike the bounds, a failure parsing the
   * size is not caught here and reaches the caller. A size of 0 gives empty arrays, and a negative
   * size throws NegativeArraySizeException.
   */
  public Picture getResultingPicture(){
    String dataString=bildgroesse.getText();
    double data=new Term(dataString).einsetzen(einsetzvar,einsetzzahl).getRealPart();
    int p=(int)data;
    double startA=0.001,zielA=1,startB=-1,zielB=1;
    try{
      startA=new Term(this.startA.getText()).einsetzen(einsetzvar,einsetzzahl).getRealPart();
      zielA=new Term(this.zielA.getText()).einsetzen(einsetzvar,einsetzzahl).getRealPart();
      startB=new Term(this.startB.getText()).einsetzen(einsetzvar,einsetzzahl).getRealPart();
      zielB=new Term(this.zielB.getText()).einsetzen(einsetzvar,einsetzzahl).getRealPart();
    }catch(ArithmeticException ex){
      GUIHelp.error(ex);
    }catch(Exception ex){
      GUIHelp.error(ex, "Fehler bei den Grenzen von a und b");
    }
    return getWaveletTransform(wavelet.getData(),signal.getData(),p,p,startA,zielA,startB,zielB);
  }
}
