/*
 * Turns a list of JPEG files into one movie through a JMF Processor feeding a DataSink. makeMovie
 * wraps the files in the inner JpegDataSource, whose single JpegStream hands over one frame per
 * read. It then configures and realizes the processor, opens a sink on the output file, starts
 * both and blocks until the sink reports the end. controllerUpdate and dataSinkUpdate run on JMF's
 * event threads and wake the waiting caller through waitSync, under whose lock all three flags
 * change. The flags are only ever set, never cleared, so one MovieMaker serves one makeMovie call.
 */
package DalvoZo.capture;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.media.Buffer;
import javax.media.ConfigureCompleteEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DataSink;
import javax.media.EndOfMediaEvent;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Processor;
import javax.media.RealizeCompleteEvent;
import javax.media.ResourceUnavailableEvent;
import javax.media.Time;
import javax.media.control.TrackControl;
import javax.media.datasink.DataSinkErrorEvent;
import javax.media.datasink.DataSinkEvent;
import javax.media.datasink.DataSinkListener;
import javax.media.datasink.EndOfStreamEvent;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.FileTypeDescriptor;
import javax.media.protocol.PullBufferDataSource;
import javax.media.protocol.PullBufferStream;

/**
 * Builds a movie from a sequence of JPEG frames of one size, through JMF. The frames go into the
 * movie as they are, one per file, at the given frame rate: a QuickTime movie, or an AVI when the
 * output name ends in ".avi".
 */
public class MovieMaker implements ControllerListener, DataSinkListener {

    /**
     * Frame size in pixels, used for the stream format; for AVI it is also the region read from
     * each decoded image, so every JPEG must be at least this large.
     */
    private int width, height;
    /**
     * Frames per second, used both in the stream format and to space the frame timestamps.
     */
    private double frameRate;
    private File movieFile;
    private File[] jpegFiles;
    /**
     * Fixed once from the file name; it picks the container, the preferred track format and
     * whether JpegStream decodes the frames.
     */
    private boolean avi;

    /**
     * Monitor shared by the calling thread and JMF's listener callbacks; every wait, notify and
     * flag change below happens while holding it.
     */
    private final Object waitSync = new Object();
    /**
     * Set when JMF reports a resource as unavailable; it makes waitForState stop waiting and
     * return false.
     */
    private boolean stateFailed = false;
    /**
     * sinkDone ends the final wait in makeMovie, and sinkFailed records whether that end came from
     * an error rather than end of stream.
     */
    private boolean sinkDone = false, sinkFailed = false;

    /**
     * Nothing is opened here; the extension test ignores case, so "clip.AVI" also gives an AVI.
     */
    public MovieMaker(int width, int height, double frameRate, File movieFile, File[] jpegFiles) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.movieFile = movieFile;
        this.jpegFiles = jpegFiles;
        avi = movieFile.getName().toLowerCase().endsWith(".avi");
    }

    /**
     * Writes the movie file and returns once it is complete.
     */
    public void makeMovie() throws Exception {
        // Any failure from here until the sink is open closes the processor before the exception
        // is rethrown.
        Processor processor = Manager.createProcessor(new JpegDataSource());
        DataSink sink;
        try {
            processor.addControllerListener(this);
            // configure only starts the change; waitForState blocks until ConfigureCompleteEvent
            // arrives or a resource turns out to be unavailable.
            processor.configure();
            if (!waitForState(processor, Processor.Configured)) {
                throw new IOException("Cannot configure the movie processor");
            }
            // The output type has to be set while the processor is Configured and before realize,
            // because it decides which track formats are offered.
            processor.setContentDescriptor(
                new ContentDescriptor(avi ? FileTypeDescriptor.MSVIDEO : FileTypeDescriptor.QUICKTIME));
            // JpegDataSource has one stream, so there is exactly one track.
            TrackControl[] tracks = processor.getTrackControls();
            Format[] formats = tracks[0].getSupportedFormats();
            // An empty list means the chosen container cannot carry the JPEG or RGB frames at all.
            if (formats == null || formats.length == 0) {
                throw new IOException("The movie format cannot hold " + tracks[0].getFormat());
            }
            // The first offered format is the default; for AVI the loop instead keeps the last
            // 24-bit RGB format it finds.
            Format chosen = formats[0];
            for (Format f : formats) {
                // full colour where the movie type offers a choice of depths
                if (avi && f instanceof RGBFormat && ((RGBFormat) f).getBitsPerPixel() == 24) {
                    chosen = f;
                }
            }
            tracks[0].setFormat(chosen);
            // realize is asynchronous as well, and it is waited on in the same way as configure.
            processor.realize();
            if (!waitForState(processor, Processor.Realized)) {
                throw new IOException("Cannot realize the movie processor");
            }

            // The sink takes the processor's output and writes it to the movie file's URL; its
            // listener is added before open and start so the end event cannot be missed.
            sink = Manager.createDataSink(processor.getDataOutput(),
                new MediaLocator(movieFile.toURI().toURL()));
            sink.addDataSinkListener(this);
            sink.open();
        } catch (Exception e) {
            // Closing here releases the processor when no sink was opened; the original exception
            // is passed on unchanged.
            processor.close();
            throw e;
        }
        // The processor starts pulling frames before the sink starts writing them.
        processor.start();
        sink.start();
        // sinkDone is tested under the lock, so an end event that arrives before wait is called is
        // still seen, and a spurious wakeup just loops.
        synchronized (waitSync) {
            while (!sinkDone) {
                waitSync.wait();
            }
        }
        // The sink is closed after it finishes, whether or not it failed, and only then is the
        // error reported.
        sink.close();
        if (sinkFailed) {
            throw new IOException("Error writing the movie " + movieFile);
        }
    }

    /**
     * Returns true once the processor's state is at or beyond the one asked for; each notify from
     * controllerUpdate makes it check the state again.
     */
    private boolean waitForState(Processor p, int state) throws InterruptedException {
        synchronized (waitSync) {
            while (p.getState() < state && !stateFailed) {
                waitSync.wait();
            }
        }
        return !stateFailed;
    }

    public void controllerUpdate(ControllerEvent evt) {
        // No flag is needed for completion, since waitForState reads the processor's state itself
        // after waking.
        if (evt instanceof ConfigureCompleteEvent || evt instanceof RealizeCompleteEvent) {
            synchronized (waitSync) {
                waitSync.notifyAll();
            }
        } else if (evt instanceof ResourceUnavailableEvent) {
            // The flag is set before notifyAll, inside the same lock, so the woken waiter always
            // sees it.
            synchronized (waitSync) {
                stateFailed = true;
                waitSync.notifyAll();
            }
        } else if (evt instanceof EndOfMediaEvent) {
            // closing the processor lets the multiplexer finish the file
            evt.getSourceController().stop();
            evt.getSourceController().close();
        }
    }

    /**
     * End of stream and a sink error both end makeMovie's wait; the event type alone decides
     * sinkFailed.
     */
    public void dataSinkUpdate(DataSinkEvent evt) {
        if (evt instanceof EndOfStreamEvent || evt instanceof DataSinkErrorEvent) {
            synchronized (waitSync) {
                sinkFailed = evt instanceof DataSinkErrorEvent;
                sinkDone = true;
                waitSync.notifyAll();
            }
        }
    }

    /**
     * Hands the JPEG files to the processor as one video track.
     */
    private class JpegDataSource extends PullBufferDataSource {

        /**
         * One stream, returned as the same array on every getStreams call.
         */
        private JpegStream[] streams = {new JpegStream()};

        public PullBufferStream[] getStreams() {
            return streams;
        }

        public String getContentType() {
            // RAW tells the processor that the buffers are plain frames in the stream's own
            // format.
            return ContentDescriptor.RAW;
        }

        /**
         * connect, disconnect, start and stop do nothing, because JpegStream opens each file only
         * when its frame is read.
         */
        public void connect() {
        }

        public void disconnect() {
        }

        public void start() {
        }

        public void stop() {
        }

        public Time getDuration() {
            // The length is left unknown; the end is signalled by the EOM buffer that read
            // produces after the last file.
            return DURATION_UNKNOWN;
        }

        public Object[] getControls() {
            return new Object[0];
        }

        public Object getControl(String type) {
            return null;
        }
    }

    /**
     * Reads one frame per file, each file being one complete JPEG image.
     */
    private class JpegStream implements PullBufferStream {

        /**
         * For AVI the frame is width*height ints of 32-bit packed pixels; for QuickTime each frame
         * is a whole JPEG, whose byte length varies and so is left unspecified.
         */
        private VideoFormat format = avi
            ? new RGBFormat(new Dimension(width, height), width * height, Format.intArray,
                (float) frameRate, 32, 0xFF0000, 0xFF00, 0xFF)
            : new VideoFormat(VideoFormat.JPEG, new Dimension(width, height),
                Format.NOT_SPECIFIED, Format.byteArray, (float) frameRate);
        /**
         * Index of the next file to read, which also gives each frame's sequence number and
         * timestamp.
         */
        private int next = 0;
        /**
         * Set by the first read past the last file and reported by endOfStream.
         */
        private boolean ended = false;

        /**
         * Reads come from local files, so the stream reports that they never block.
         */
        public boolean willReadBlock() {
            return false;
        }

        public void read(Buffer buf) throws IOException {
            // Past the last file the buffer is empty and flagged EOM; every further call gives the
            // same result.
            if (next >= jpegFiles.length) {
                buf.setEOM(true);
                buf.setOffset(0);
                buf.setLength(0);
                ended = true;
                return;
            }
            if (avi) {
                // AVI frames go in uncompressed, so each JPEG is decoded first
                BufferedImage img = ImageIO.read(jpegFiles[next]);
                // Takes the top-left width x height pixels, so a larger image is cropped and a
                // smaller one throws; a 640x480 frame gives 307200 ints.
                int[] data = img.getRGB(0, 0, width, height, null, 0, width);
                buf.setData(data);
                buf.setLength(data.length);
            } else {
                // For QuickTime the compressed bytes go in unchanged, so the buffer length is the
                // file's size.
                byte[] data = Files.readAllBytes(jpegFiles[next].toPath());
                buf.setData(data);
                buf.setLength(data.length);
            }
            buf.setOffset(0);
            buf.setFormat(format);
            buf.setSequenceNumber(next);
            // Timestamps are in nanoseconds; at 25 fps frame 3 gets 3 * 1e9 / 25 = 120000000.
            buf.setTimeStamp((long) (next * 1e9 / frameRate));
            // Every frame is a complete image that depends on no other, so each is marked as a key
            // frame.
            buf.setFlags(buf.getFlags() | Buffer.FLAG_KEY_FRAME);
            // next advances only after a frame has been read successfully; a failed read leaves it
            // on the same file.
            next++;
        }

        public Format getFormat() {
            return format;
        }

        public ContentDescriptor getContentDescriptor() {
            return new ContentDescriptor(ContentDescriptor.RAW);
        }

        public long getContentLength() {
            return 0;
        }

        public boolean endOfStream() {
            return ended;
        }

        public Object[] getControls() {
            return new Object[0];
        }

        public Object getControl(String type) {
            return null;
        }
    }
}
