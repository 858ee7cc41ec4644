package JavaVoipCommonCodebaseItf.Media;

import java.util.ArrayList;

/**
 * Stand-in for the VoIP engine (see CJavaVoipCommonCodebaseItf): the codecs it supports.
 */
public class Media {

    /** A codec with its data rate (bit/s), frame time (ms) and sample rate (Hz). */
    public static class TCodec {
        private final int codec;
        private final String description;
        private final int dataRate;
        private final int frameTime;
        private final int sampleRate;

        public TCodec(int codec, String description, int dataRate, int frameTime, int sampleRate) {
            this.codec = codec;
            this.description = description;
            this.dataRate = dataRate;
            this.frameTime = frameTime;
            this.sampleRate = sampleRate;
        }

        public int getCodec() {
            return codec;
        }

        public String getDescription() {
            return description;
        }

        public int getDataRate() {
            return dataRate;
        }

        public int getFrameTime() {
            return frameTime;
        }

        public int getSampleRate() {
            return sampleRate;
        }
    }

    private static final Media instance = new Media();
    private final ArrayList<TCodec> codecs = new ArrayList<>();

    private Media() {
        codecs.add(new TCodec(0, "G.711 u-law 64 kbit/s", 64000, 20, 8000));
        codecs.add(new TCodec(8, "G.711 A-law 64 kbit/s", 64000, 20, 8000));
        codecs.add(new TCodec(18, "G.729 8 kbit/s", 8000, 20, 8000));
        codecs.add(new TCodec(111, "Opus 24 kbit/s", 24000, 20, 48000));
    }

    public static Media getInstance() {
        return instance;
    }

    public ArrayList<TCodec> GetSupportedCodecs() {
        return new ArrayList<>(codecs);
    }
}
