package picture;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.JFrame;

import picture.gui.DialogPane;

/**
 * Stellt das Interface Transformation für eine Bild->Bild Abbildung bereit.
 */
public
abstract class DefaultTransformation implements ProgressViewableTransformation {
  private static int filterNummer=0;

  /** 
   * Berechnet den mittleren quadratischen Abstand zwischen zwei Bildern
   * über alle Bildebenen.
   * @param p1 Das erste Bild
   * @param p2 Das zweite Bild
   * @return Abstand der beiden Bilder
   * @exception PictureException Die Bilder haben unterschiedliche Größen.
   */
  public static final double getDistance(Picture p1, Picture p2) throws PictureException {
    double d=0;
    int w=p1.getWidth(), h=p1.getHeight();
    
    if (w != p2.getWidth() || h != p2.getHeight() || 
      p1.getNumberOfLayers() != p2.getNumberOfLayers()) throw new PictureException("Die Bilder haben unterschiedliche Größen.");
      
    for (int l=0; l < p1.getNumberOfLayers(); l++)
      for (int i=0; i < w; i++)
        for (int j=0; j < h; j++)
          d+=sqr(p1.getLayer(l).getValue(i,j) - p2.getLayer(l).getValue(i,j));
              
    return d/(w*h*p1.getNumberOfLayers());
  }
  
  /** Interne Hilfsfunktion */
  private static final double sqr(double d) {return d*d;}
      
  /** Transformiert eine einzelne Bildebene. */
  public abstract Layer of(ProgressHandler ph, Layer src) throws PictureException;

  


  /** 
   * Methode zum Testen, ob die übergebene Zahl eine Potenz von 2 ist.
   * @param i Die zu testende Zahl
   * @return true, Die Zahl ist eine Potenz von 2.
   */
  public static final boolean isPowerOfTwo(int i) {
    if (i == 0) return false;
    if (i < 0) i = -i;
    while (i > 1) {
      if (i%2 == 1) return false;
      else i/=2;
    } 
    return true;
  }    

  /**
   * Hilfsmethode zum leichteren implementieren von Transformationen, bei denen
   * die Anzahl der Pixel der Transformierten Bilder Ebene gleich dem des Ursprungsbildes ist.
   *
   * @param l Bildebene, von der der Name verwendet werden soll
   * @param data Array mit den Daten der neuen Bildebene
   * @return neue Bildebene
   */
   protected Layer createNewInstance(Layer l, double[][] data) {
     return l.createNewInstance("",data);
   }

  /** Voreinstellung, falls keine Option-Pane definiert wurde */
  public DialogPane filterOptionPane(JFrame rahmen, Picture p) throws PictureException {
    return null;
  }  

  /**
   * Speichert diese Transformation in einer Datei. Standardmäßiger Datei-Name
   * ist wie z.B. filter1.jf
   *
   * @param datei Datei, in die geschrieben werden soll, 
   * @exception IOException Fehler beim Schreiben
   * @see #loadFrom
   */
  public void saveTo(File datei) throws IOException {
    try (ObjectOutputStream oos=new ObjectOutputStream(new FileOutputStream(datei))) {
      oos.writeObject(this);
    }
  }

  /**
   * Lädt eine Transformation aus einer Datei.
   *
   * @param datei Datei, aus der gelesen werden soll, 
   * @exception IOException Fehler beim Lesen
   * @see #saveTo
   */
  public static Transformation loadFrom(File datei) throws IOException, 
  ClassNotFoundException {
    try (ObjectInputStream ois=new ObjectInputStream(new FileInputStream(datei))) {
      return (Transformation) ois.readObject();
    }
  }

  /**
   * Führt für jede Bildebene standardmäßig die Methode Layer of(ProgressHandler, Layer)
   * erneut aus und speichert diese in einem neuen Bild ab. Normalerweise sollten indiesem
   * Objekt auch die update-Methoden aufgerufen werden, falls das Interface 
   * ProgressViewableTransformation verwendet wird. Diese Methode sollte in Unterklassen
   * überschrieben werden, um die zweckmäßigste Transformation durchzuführen.
   *
   * @param p Zu transformierendes Bild.
   * @return Transformiertes Bild, also eine neue Instanz von Picture.
   * @exception PictureException Die verwendete Transformation ist nur auf
   *            einfärbige Bilder anwendbar.
   */
  public Picture of(Picture p) throws PictureException {
    int n=p.getNumberOfLayers();
    Layer[] layers=new Layer[n];

    for (int i=0;i<n;i++) layers[i]=this.of(p.getProgressHandler(),p.getLayer(i));

    return new Picture(p,layers);
  }

  public String getPreferredFileName() {
    return "filter"+(++filterNummer)+".jf";
  }  

  public abstract int getNumberOfProgressSteps(Picture p);
}
