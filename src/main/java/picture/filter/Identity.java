package picture.filter;

import picture.DefaultTransformation;
import picture.Layer;
import picture.Picture;
import picture.ProgressHandler;

/**
 * This is the identity transformation which maps an image/layer onto itself 
 */
public class Identity extends DefaultTransformation {

  public int getNumberOfProgressSteps(Picture p) {
          return 0;
  }

  public Layer of(ProgressHandler ph, Layer old) {
    // Builds the result from the input layer's own data array. There is no per-pixel work, hence
    // zero progress steps.
    return createNewInstance(old,old.data);
  }


}
