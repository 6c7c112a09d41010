/*
 * Base class for operations that merge two layers into one. The Picture overload requires equal
 * width, height and layer count, combines the layers at the same index pairwise, and builds a new
 * Picture from p1 with the results.
 */
package picture;

/**
 * Eine Klasse, die zwei Matrizen miteinander kombiniert.
 */
public abstract class Combination{
	public abstract Layer of(ProgressHandler p, Layer l1, Layer l2) throws PictureException;
	/**
	 * Passes a null ProgressHandler.
	 */
	public Layer of(Layer l1, Layer l2) throws PictureException{return of(null,l1,l2);}
	public Picture of(Picture p1, Picture p2) throws PictureException{
		if(p1.getWidth() != p2.getWidth() || p1.getHeight() != p2.getHeight() || p1.getNumberOfLayers() != p2.getNumberOfLayers())
			throw new PictureException("Die beiden Bilder haben nicht die gleiche Größe\noder eine unterschiedliche Anzahl an Layern");

		Layer []res = new Layer[p1.getNumberOfLayers()];
		for(int i=0;i<p1.getNumberOfLayers();i++)
			res[i] = of(p1.getLayer(i),p2.getLayer(i));
		return new Picture(p1,res);
	}

	protected Layer createNewInstance(Layer l, double[][]data){
		return l.createNewInstance("",data);
	}
}
