/*
 * Reads and writes the JPF picture format. The format has a five-byte signature line, then a text
 * header of one command per line ending in an endHeader line, then the pixel bytes of all layers.
 * save can apply a Daubechies wavelet analysis and quantizes each layer to maxGrayValue levels or
 * keeps raw doubles. It writes the header through an optional BWT, MTF and arithmetic stream
 * chain, and the pixel bytes through the coding streams named in the header. load parses the same
 * commands with readCommand, rebuilds the decoder chain by reflection, decodes pixels with
 * readPixel and reverses the wavelet steps. Header lines must keep save's order, because the
 * dimension line sizes the per-layer arrays.
 */
package picture.filetype;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFrame;

import picture.DefaultTransformation;
import picture.Layer;
import picture.Picture;
import picture.PictureException;
import picture.PictureProperty;
import picture.PresentationFactory;
import picture.filter.Wavelet;
import picture.gui.DialogPane;
import picture.gui.GUIHelp;
import picture.gui.JippSavePane;
import picture.io.ArithInputStream;
import picture.io.ArithOutputStream;
import picture.io.BWTInputStream;
import picture.io.BWTOutputStream;
import picture.io.ByteUtils;
import picture.io.DefaultStreams;
import picture.io.DiffInputStream;
import picture.io.DiffOutputStream;
import picture.io.KnownLengthInputStream;
import picture.io.KnownLengthOutputStream;
import picture.io.MD5;
import picture.io.MTFInputStream;
import picture.io.MTFOutputStream;
import picture.io.RLEInputStream;
import picture.io.RLEOutputStream;

public class JPFPictureType extends PictureType {

    /**
     * Written in the version line; load rejects every other value.
     */
    private static final int MY_FILE_VERSION = 1;
    /**
     * Header keywords: each header line is one keyword followed by whitespace-separated arguments,
     * and save and load must spell them the same way.
     */
    private static final String S_VERSION = "version";
    private static final String S_LAYERS = "layers";
    private static final String S_SCALE = "intensityScale";
    private static final String S_DIMENSION = "dimension";
    private static final String S_MAX_GRAY = "maxGrayValue";
    private static final String S_DATA_STREAM = "dataStream";
    private static final String S_END_HEADER = "endHeader";
    private static final String S_CHECKSUM = "dataChecksum";
    private static final String S_WAVELET = "wavelet";
    private static final String S_SCALE_DETAILS = "scaleDetails";
    private static final String S_MINMAX = "minimumMaximum";
    private static final String S_PRESENTATION = "presentation";

    static {
        // Registers one instance with the factory when the class is initialized.
        PictureTypeFactory.registerPictureType(new JPFPictureType());
        // Referenzen auf die Datenstrom-Klassen, damit sie geladen werden
        new DefaultStreams();
        new RLEOutputStream(null);
        new RLEInputStream(null);
        new DiffOutputStream(null);
        new DiffInputStream(null);
    }

    /**
     * Calling this static method forces class initialization, so the static block above runs once
     * and registers the type.
     */
    public static final void init() {
    }

    public String getExtension() {
        return "jpf";
    }

    public String getDescription() {
        return "Jipp Picture Format-Bild";
    }

    public DialogPane getSaveOptionsPane(JFrame parent, Picture pic)
            throws PictureException {
        return new JippSavePane(parent, pic);
    }

    /**
     * One parsed header line: its keyword and the remaining whitespace-separated tokens in order.
     */
    private static class JPFHeaderCommand {

        String command;
        String[] args;
    }

    /**
     * Mutable read position shared across readPixel calls, since an int argument cannot be
     * advanced by the method it is passed to.
     */
    private static class RefArgInt {

        int i = 0;
    }

    /**
     * Checks the signature and parses commands until endHeader or end of stream. Then reads
     * exactly width*height*bytesPerValue*layers bytes through the decoder chain, verifies an
     * optional MD5, converts the bytes to doubles, builds the Picture and reverses any wavelet
     * transform.
     */
    public Picture load(InputStream fs) throws PictureException, IOException {
        InputStream file = fs;
        int width = 0, height = 0;
        String checksum = null;
        char ch4;
        // A 'Z' in fourth place means the header that follows is compressed, a 'P' means plain
        // text; the fifth byte must be a newline.
        if ((char) file.read() != 'J' || (char) file.read() != 'I' || (char) file.read() != 'P'
                || ((ch4 = (char) file.read()) != 'Z' && ch4 != 'P')
                || (char) file.read() != '\n') {
            throw new PictureException("Fehler: Keine JPF-Datei!");
        }
        boolean compressedHeader = ch4 == 'Z';

        // Only the header is read through this chain; pixel data is read through fss, which starts
        // from the raw stream fs.
        if (compressedHeader)
            file = new BWTInputStream(new MTFInputStream(new ArithInputStream(
                    new KnownLengthInputStream(file))));

        Vector vec = new Vector();
        // Sized for one layer until a dimension line with another layer count replaces them, so
        // intensityScale and minimumMaximum lines for layers above 0 must follow dimension.
        double[] mins = new double[1];
        double[] steps = new double[1];
        double[] layerMin = new double[1];
        double[] layerMax = new double[1];

        // Start of the data decoding chain; each dataStream line wraps it in one more decoder, so
        // the first listed decoder reads the raw bytes.
        InputStream fss = fs;
        Class istr;
        boolean usingWavelet = false;
        int wavDetail = 0, wavSteps = 0, wavReduce = 1;
        long maxGray = 0xFF; // default: Bytes
        int numberOfLayers = 1, layer = 1;
        String presentation = "";
        DefaultTransformation forward = null;
        Wavelet backward = null;
        JPFHeaderCommand command;
        try {
            istr = Class.forName("java.io.InputStream");
            // readCommand returns null at endHeader, at end of stream or for a line with no
            // tokens, and any of these ends the header.
            while ((command = readCommand(file, vec)) != null) {
                if (command.command.equals(S_VERSION)) {
                    if (Integer.parseInt(command.args[0]) != MY_FILE_VERSION)
                        throw new PictureException("JPF: Falsche Dateiversion!");
                } else if (command.command.equals(S_SCALE)) {
                    // Arguments are layer, minimum and step; readPixel later decodes a stored
                    // integer v as v*step+min.
                    int lay = Integer.parseInt(command.args[0]);
                    mins[lay] = Double.parseDouble(command.args[1]);
                    steps[lay] = Double.parseDouble(command.args[2]);
                } else if (command.command.equals(S_DIMENSION)) {
                    width = Integer.parseInt(command.args[0]);
                    height = Integer.parseInt(command.args[1]);
                    if (command.args[2] != null) {
                        numberOfLayers = Integer.parseInt(command.args[2]);
                        // Reallocating discards values set by earlier scale or minmax lines, which
                        // is why save writes dimension first.
                        if (numberOfLayers != 1) {
                            mins = new double[numberOfLayers];
                            steps = new double[numberOfLayers];
                            layerMin = new double[numberOfLayers];
                            layerMax = new double[numberOfLayers];
                        }
                    }
                } else if (command.command.equals(S_MAX_GRAY)) {
                    // A value of -1 selects raw doubles, any other value the quantized integer
                    // encoding.
                    maxGray = Long.parseLong(command.args[0]);
                } else if (command.command.equals(S_DATA_STREAM)) {
                    try {
                        // The argument is a fully qualified class prefix: a saved name X loads
                        // class XInputStream, which must extend InputStream and offer a public
                        // constructor taking one InputStream.
                        String streamClassName = command.args[0] + "InputStream";
                        // With initialize false the class is only loaded here; it is initialized
                        // when the constructor below is invoked.
                        Class streamClass = Class.forName(streamClassName,
                                false, JPFPictureType.class.getClassLoader());
                        // Turns a class that is no InputStream into the same load-initialization
                        // error as a missing class.
                        if (!istr.isAssignableFrom(streamClass))
                            throw new ClassNotFoundException(streamClassName);
                        Constructor constructor = streamClass
                                .getConstructor(istr);
                        // Wrapping in header order inverts save, which wrapped encoders in the
                        // same order, so the last listed encoder runs first when writing and its
                        // decoder runs last when reading.
                        fss = (InputStream) constructor.newInstance(fss);
                    } catch (ReflectiveOperationException roe) {
                        GUIHelp.error(roe);
                        throw new PictureException("JPF: Fehler bei Ladeinitialisierung!");
                    }
                } else if (command.command.equals(S_CHECKSUM)) {
                    // Only MD5 is recognised; another algorithm name leaves checksum null and
                    // skips verification.
                    if (command.args[0].equals("MD5")) {
                        checksum = command.args[1];
                    }
                } else if (command.command.equals(S_WAVELET)) {
                    usingWavelet = true;
                    // Daubechies lines carry name, filter length, detail keyword, detail steps and
                    // reduction steps; Haar lines omit the filter length, so the later indexes
                    // shift down by one.
                    if (command.args[0].equals("Daubechies")) {
                        int cut = Integer.parseInt(command.args[1]);
                        boolean details = command.args[2]
                                .equals(S_SCALE_DETAILS);
                        wavDetail = Integer.parseInt(command.args[3]);
                        wavSteps = Integer.parseInt(command.args[4]);
                        // forward reverses one analysis-without-details step of save; backward
                        // reverses the multi-step detail analysis over wavDetail steps.
                        forward = Wavelet.getDaubechiesWavelet(cut, Wavelet.SYNTHESIS_WITHOUT_DETAILS, details);
                        backward = Wavelet.getDaubechiesWavelet(cut, Wavelet.MULTI_SYNTHESIS, details);
                        backward.setMultiSteps(wavDetail);
                    } else if (command.args[0].equals("Haar")) {
                        boolean details = command.args[1]
                                .equals(S_SCALE_DETAILS);
                        wavDetail = Integer.parseInt(command.args[2]);
                        wavSteps = Integer.parseInt(command.args[3]);
                        forward = Wavelet.getHaarWavelet(Wavelet.SYNTHESIS_WITHOUT_DETAILS, details);
                        backward = Wavelet.getHaarWavelet(Wavelet.MULTI_SYNTHESIS, details);
                        backward.setMultiSteps(wavDetail);
                    }
                    // wavReduce becomes 2^wavSteps: 3 steps give 8, so a 512x512 header dimension
                    // means 64x64 stored values per layer.
                    for (int i = 0; i < wavSteps; i++) {
                        wavReduce *= 2;
                    }
                } else if (command.command.equals(S_MINMAX)) {
                    int lay = Integer.parseInt(command.args[0]);
                    layerMin[lay] = Double.parseDouble(command.args[1]);
                    layerMax[lay] = Double.parseDouble(command.args[2]);
                } else if (command.command.equals(S_PRESENTATION)) {
                    // The tokenizer split the presentation name at whitespace, so the tokens are
                    // rejoined with single spaces, each followed by one space.
                    for (int i = 0; i < command.args.length; i++) {
                        presentation += command.args[i] + " ";
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            GUIHelp.error(e);
            throw new PictureException(
                    "JPF: Fehler bei Ladeinitialisierung!");
        }
        int bytesPerValue;
        // bytesPerValue = round(log2(maxGray)/8 + 0.5): 255 gives round(1.499)=1, 256 gives
        // round(1.5)=2, and 65535 gives 2. convertData2Bytes uses the same formula, so both sides
        // agree on the width.
        if (maxGray == -1)
            bytesPerValue = 8;
        else
            bytesPerValue = (int) Math.round(Math.log(maxGray)
                    / (8 * Math.log(2)) + 0.5);
        width /= wavReduce;
        height /= wavReduce;
        // Example: 128x128 with 3 layers at one byte each needs 49152 bytes.
        byte[] data = new byte[width * height * bytesPerValue * numberOfLayers];
        RefArgInt i = new RefArgInt();
        // a decoding stream may give fewer bytes a call
        if (fss.readNBytes(data, 0, data.length) != data.length)
            throw new PictureException("JPF: Fehler beim Lesen der Daten!");
        // The hash covers the decoded bytes, matching save, which hashes the bytes before they
        // pass through the coding streams.
        if (checksum != null && !checksum.equals(MD5.md5(data)))
            throw new PictureException("Fehler bei Datenprüfsumme: "
                    + checksum + " != " + MD5.md5(data));
        fss.close();
        double[][][] values = new double[numberOfLayers][][];
        for (layer = 0; layer < numberOfLayers; layer++) {
            // Indexed [layer][x][y], the same order convertData2Bytes reads from Layer.data.
            values[layer] = new double[width][height];
        }
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
                data));
        // Bytes come layer by layer, row by row with x fastest, as convertData2Bytes wrote them;
        // raw values are 8-byte big-endian doubles.
        if (maxGray == -1) {
            for (layer = 0; layer < numberOfLayers; layer++) {
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        values[layer][x][y] = dis.readDouble();
                    }
                }
            }
        } else {
            for (layer = 0; layer < numberOfLayers; layer++) {
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        // readPixel advances i by bytesPerValue, so one counter walks the whole
                        // array across all layers.
                        values[layer][x][y] = readPixel(data, i, bytesPerValue,
                                mins[layer], steps[layer]);
                    }
                }
            }
        }
        Layer[] layers = new Layer[numberOfLayers];
        for (layer = 0; layer < numberOfLayers; layer++) {
            layers[layer] = new Layer(values[layer]);
        }
        Picture result = new Picture(layers);

        // Without a stored presentation, two layers get the complex view and three the colour
        // view; other layer counts set none here.
        if (presentation.equals("")) {
            if (layers.length == 2) {
                result.setPresentation(PresentationFactory.presentationByName(result,
                        "Komplexe Darstellung"));
            }
            if (layers.length == 3) {
                result.setPresentation(PresentationFactory.presentationByName(result,
                        "Farb-Darstellung"));
            }
        }
        // Undoes save in reverse order: first the detail analysis, then wavSteps scale steps.
        if (usingWavelet) {
            result = backward.of(result);
            for (int k = 0; k < wavSteps; k++) {
                result = forward.of(result);
            }
        }
        // These come from the minimumMaximum lines, which save writes before its wavelet step, so
        // they restore the original layer ranges, not the ranges of the stored coefficients.
        for (layer = 0; layer < numberOfLayers; ++layer) {
            result.getLayer(layer).setMinimum(layerMin[layer]);
            result.getLayer(layer).setMaximum(layerMax[layer]);
        }
        // Set last so the presentation is built on the final reconstructed picture.
        if (!presentation.equals(""))
            result.setPresentation(PresentationFactory.presentationByName(result,
                    presentation));
        return result;
    }

    /**
     * Reads one byte at a time up to and including the newline that ends the next non-empty,
     * non-comment line. An uncompressed header therefore leaves the raw stream exactly at the
     * first data byte. A '#' makes the line a comment, and its text without the '#' is added to
     * backup.
     */
    private static final JPFHeaderCommand readCommand(InputStream stream,
            Vector backup) throws IOException {
        int read = 0;
        JPFHeaderCommand data = new JPFHeaderCommand();
        StringBuffer ret = new StringBuffer();
        boolean endReached = false;
        boolean inCommand = true;
        boolean isComment = false;
        while (!endReached && (read = stream.read()) != -1) {
            if (read == '\n') {
                inCommand = true;
                if (isComment) {
                    isComment = false;
                    backup.add(ret.toString());
                    ret = new StringBuffer();
                } else {
                    // Blank lines are skipped; a newline ends the command only once the line holds
                    // text.
                    endReached = ret.length() > 0;
                }
            } else {
                if (inCommand && read == '#') {
                    isComment = true;
                } else {
                    ret.append((char) read);
                }
            }
        }
        // A last line without a trailing newline is dropped, because read is -1 when the loop
        // stops.
        if (read == -1 || ret.length() == 0)
            return null;
        StringTokenizer tokens = new StringTokenizer(ret.toString());
        if (tokens.hasMoreTokens()) {
            data.command = tokens.nextToken();
            if (data.command.equals(S_END_HEADER)) {
                return null;
            }
            Vector vec = new Vector();
            while (tokens.hasMoreTokens()) {
                vec.add(tokens.nextToken());
            }
            // A keyword without arguments yields an empty array, not null.
            data.args = vectorToStringArray(vec);
        } else {
            return null;
        }
        return data;
    }

    /**
     * Writes the signature plain and flushed, then the header through file, then the pixel bytes
     * through stream, a separate buffer on fs wrapped by the chosen coding streams. Options of any
     * other type keep the defaults: one-byte quantization, no wavelet, no header compression, no
     * checksum.
     */
    public void save(Picture pic, PictureProperty options, java.io.OutputStream fs)
            throws PictureException, IOException {
        OutputStream file = new BufferedOutputStream(fs);
        boolean usingWavelet = false, smallDetails = true;
        int wavelet = 0, detail = 0;
        Enumeration streams = null;
        String[] comment = null;
        String checksum = null;
        boolean compress = false;
        boolean digitize = true;
        long maxGray = 0xFF;
        int numberOfLayers = pic.getNumberOfLayers();
        if (options instanceof JippPictureProperty) {
            JippPictureProperty jippOptions = (JippPictureProperty) options;
            usingWavelet = jippOptions.waveletCompression();
            // Total iterations minus those without details: 5 total and 2 without details give 3
            // detail steps and 2 scale steps.
            detail = jippOptions.getTotalNumberOfIterationsInWaveletAnalysis()
                    - jippOptions.getNumberOfIterationsWithoutDetailsInWaveletAnalysis();
            wavelet = jippOptions.getNumberOfIterationsWithoutDetailsInWaveletAnalysis();
            smallDetails = jippOptions.waveletDetailsScaling();
            streams = jippOptions.getCodingStreams();
            comment = jippOptions.getComment();
            checksum = jippOptions.getChecksum();
            compress = jippOptions.compressHeader();
            digitize = jippOptions.digitize();
            maxGray = jippOptions.getNumberOfGrayScales();
        }
        // The -1 in the maxGrayValue line tells load to read raw doubles.
        if (!digitize)
            maxGray = -1;
        writeLine(file, compress ? "JIPZ" : "JIPP");
        // Flushing before wrapping keeps the signature as plain bytes ahead of any compressed
        // output.
        file.flush();
        if (compress)
            file = new BufferedOutputStream(new BWTOutputStream(new MTFOutputStream(
                    new ArithOutputStream(new KnownLengthOutputStream(file)))),
                    32768);
        if (comment != null)
            for (int k = 0; k < comment.length; ++k) {
                writeLine(file, "# " + comment[k]);
            }
        writeLine(file, S_VERSION + " " + MY_FILE_VERSION);
        // Written with the size before wavelet reduction and ahead of the minmax and scale lines,
        // since load sizes its per-layer arrays from it.
        writeLine(file, S_DIMENSION + " " + pic.getWidth() + " "
                + pic.getHeight() + " " + pic.getNumberOfLayers());
        for (int k = 0; k < numberOfLayers; ++k) {
            // These are the original ranges; load sets them again after reconstruction.
            writeLine(file, S_MINMAX + " " + k + " "
                    + pic.getLayer(k).getMinimum() + " "
                    + pic.getLayer(k).getMaximum());
        }
        writeLine(file, S_PRESENTATION + " " + pic.getPresentation().toString());
        DefaultTransformation scale = null;
        Wavelet detailWavelet = null;
        if (usingWavelet) {
            // The filter length is fixed at 6 and written into the wavelet line, so load rebuilds
            // the same filters.
            scale = Wavelet.getDaubechiesWavelet(6, Wavelet.ANALYSIS_WITHOUT_DETAILS, smallDetails);
            detailWavelet = Wavelet.getDaubechiesWavelet(6, Wavelet.MULTI_ANALYSIS, smallDetails);
            detailWavelet.setMultiSteps(detail);
            writeLine(file, S_WAVELET + " Daubechies 6 "
                    + (smallDetails ? "scaleDetails" : "smallDetails") + " "
                    + detail + " " + wavelet);
            // Scale steps run first, then one multi-step detail analysis; load undoes them in the
            // opposite order.
            for (int k = 0; k < wavelet; ++k) {
                pic = scale.of(pic);
            }
            pic = detailWavelet.of(pic);
        }
        double[] layerMin = new double[numberOfLayers];
        double[] layerMax = new double[numberOfLayers];
        // Ranges are taken after the wavelet transform, so the quantization fits the values
        // actually stored.
        for (int k = 0; k < numberOfLayers; ++k) {
            layerMin[k] = pic.getLayer(k).getMinimum();
            layerMax[k] = pic.getLayer(k).getMaximum();
        }
        double[] steps = new double[numberOfLayers];
        writeLine(file, S_MAX_GRAY + " " + maxGray);
        if (digitize) {
            for (int k = 0; k < numberOfLayers; ++k) {
                // One gray level's size: a range of 0..10 with 255 levels gives about 0.0392.
                steps[k] = (layerMax[k] - layerMin[k]) / maxGray;
            }
            for (int k = 0; k < numberOfLayers; ++k) {
                writeLine(file, S_SCALE + " " + k + " " + layerMin[k]
                        + " " + steps[k]);
            }
        }

        // Data goes to fs directly, not through file, so header compression never covers the pixel
        // bytes; file is flushed before the data is written to keep the order.
        OutputStream stream = new BufferedOutputStream(fs);

        if (streams != null) {
            Class ostr;
            try {
                ostr = Class.forName("java.io.OutputStream");
            } catch (ClassNotFoundException cnfe) {
                GUIHelp.error(cnfe);
                return;
            }
            while (streams.hasMoreElements()) {
                String next = (String) streams.nextElement();
                try {
                    // Each name that resolves wraps the current stream and is recorded in the
                    // header; a name that fails is reported and left out of both.
                    Constructor constructor = Class.forName(next + "OutputStream")
                            .getConstructor(ostr);
                    stream = (OutputStream) constructor.newInstance(stream);
                    writeLine(file, S_DATA_STREAM + " " + next);
                } catch (ReflectiveOperationException roe) {
                    GUIHelp.error(roe);
                }
            }
        }
        byte[] data = convertData2Bytes(pic, layerMin, layerMax, maxGray);
        // The hash covers the bytes before the coding streams, which is what load checks after
        // decoding.
        if (checksum != null && checksum.equals("MD5")) {
            writeLine(file, S_CHECKSUM + " MD5 " + MD5.md5(data));
        }
        writeLine(file, S_END_HEADER);
        file.flush();
        stream.write(data);
        // Closing stream flushes the whole data chain; file was only flushed.
        stream.close();
    }

    /**
     * Writes the string in the platform default charset, with no newline.
     */
    private static final void writeString(OutputStream stream, String s) throws IOException {
        stream.write(s.getBytes());
    }

    /**
     * Header lines use the platform default charset plus a single newline, which readCommand
     * treats as the line end.
     */
    private static final void writeLine(OutputStream stream, String s) throws IOException {
        stream.write((s + "\n").getBytes());
    }

    /**
     * Assembles bytesPerValue bytes big-endian by falling through the switch from the highest
     * shift down, then maps the integer back. Example: bytes 0x01 0x02 give 258, so min 0 and step
     * 0.5 yield 129.0. Widths outside 1..8 throw.
     */
    private static final double readPixel(byte[] data, RefArgInt i,
            int bytesPerValue, double minimum, double step)
            throws PictureException {
        long value = 0;
        if (bytesPerValue <= 0 || bytesPerValue > 8)
            throw new PictureException("JPF: Ung\u00fcltige Pixelbreite!");
        switch (bytesPerValue) {
        case 8:
            value += (((long) ByteUtils.unsignedByte2Int(data[i.i++])) << 56);
        case 7:
            value += (((long) ByteUtils.unsignedByte2Int(data[i.i++])) << 48);
        case 6:
            value += (((long) ByteUtils.unsignedByte2Int(data[i.i++])) << 40);
        case 5:
            value += (((long) ByteUtils.unsignedByte2Int(data[i.i++])) << 32);
        case 4:
            value += (((long) ByteUtils.unsignedByte2Int(data[i.i++])) << 24);
        case 3:
            value += (((long) ByteUtils.unsignedByte2Int(data[i.i++])) << 16);
        case 2:
            value += (((long) ByteUtils.unsignedByte2Int(data[i.i++])) << 8);
        case 1:
            value += ByteUtils.unsignedByte2Int(data[i.i++]);
            break;
        }
        return (value * step) + minimum;
    }

    /**
     * Inverse of readPixel: writes the low bytesPerValue bytes of value big-endian and returns the
     * index after them, so 258 at width 2 becomes 0x01 0x02.
     */
    private static final int savePixel(byte[] data, int i, long value,
            int bytesPerValue) {
        switch (bytesPerValue) {
        case 8:
            data[i++] = (byte) ((value >> 56) & 0xFF);
        case 7:
            data[i++] = (byte) ((value >> 48) & 0xFF);
        case 6:
            data[i++] = (byte) ((value >> 40) & 0xFF);
        case 5:
            data[i++] = (byte) ((value >> 32) & 0xFF);
        case 4:
            data[i++] = (byte) ((value >> 24) & 0xFF);
        case 3:
            data[i++] = (byte) ((value >> 16) & 0xFF);
        case 2:
            data[i++] = (byte) ((value >> 8) & 0xFF);
        case 1:
            data[i++] = (byte) (value & 0xFF);
            break;
        }
        return i;
    }

    /**
     * Maps v linearly onto 0..maxGray, clamping values outside [min, max]. With min 0, max 10 and
     * maxGray 255, v=5 gives (long)127.5 = 127, which readPixel turns back into 127*10/255, about
     * 4.98. If max equals min, 0 times infinity is NaN and the cast yields 0.
     */
    private static final long digitizePixel(double v, long maxGray,
            double min, double max) {
        double step = maxGray / (max - min);
        if (v > max) {
            return maxGray;
        }
        if (v < min) {
            return 0;
        }
        return (long) ((v - min) * step);
    }

    /**
     * Serializes all layers in the layer, row, column order load reads. When maxGray is -1 it
     * writes 8-byte doubles, otherwise integers whose width comes from the same formula load uses.
     */
    private static byte[] convertData2Bytes(Picture pic, double[] min, double[] max, long maxGray)
            throws IOException {

        int i = 0;
        int numberOfLayers = pic.getNumberOfLayers();
        if (maxGray == -1) {
            // The initial capacity is the exact output size at 8 bytes per value.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(
                    numberOfLayers * pic.getWidth() * pic.getHeight() * 8);
            DataOutputStream dos = new DataOutputStream(bytes);
            for (int z = 0; z < numberOfLayers; ++z) {
                Layer layer = pic.getLayer(z);
                for (int y = 0; y < pic.getHeight(); ++y) {
                    for (int x = 0; x < pic.getWidth(); ++x) {
                        dos.writeDouble(layer.data[x][y]);
                    }
                }
            }
            dos.flush();
            return bytes.toByteArray();
        } else {
            int bytesPerValue = (int) Math.round(Math.log(maxGray)
                    / (8 * Math.log(2)) + 0.5);
            byte[] ret = new byte[numberOfLayers * pic.getWidth()
                    * pic.getHeight() * bytesPerValue];
            for (int z = 0; z < numberOfLayers; ++z) {
                Layer layer = pic.getLayer(z);
                for (int y = 0; y < pic.getHeight(); ++y) {
                    for (int x = 0; x < pic.getWidth(); ++x) {
                        long val = digitizePixel(layer.data[x][y], maxGray,
                                min[z], max[z]);
                        i = savePixel(ret, i, val, bytesPerValue);
                    }
                }
            }
            return ret;
        }
    }

    /**
     * Copies the elements in order into a new array; each element must be a String or the cast
     * throws.
     */
    protected static String[] vectorToStringArray(Vector vec) {
        String[] ret = new String[vec.size()];
        for (int i = 0; i < vec.size(); ++i) {
            ret[i] = (String) vec.elementAt(i);
        }
        return ret;
    }
}
