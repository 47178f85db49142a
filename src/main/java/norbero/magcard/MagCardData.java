/*
 * Keeps the raw bytes of magnetic-card tracks 2 and 3 in two buffers and stores them in a small
 * binary file. Each constructor first allocates zeroed 120-byte buffers and then tries to replace
 * them with the file contents. If the file is absent or malformed, part or all of that data stays
 * zero. Readers get copies of each track. Writers overwrite a track from its start and zero the
 * rest. saveToFile writes the layout that loadFromFile reads: one length byte, that many track-2
 * bytes, then the same for track 3.
 */
package norbero.magcard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 
 * 磁卡数据类，保存2，3磁道的数据并读写到文件
 * 
 */
public class MagCardData {
    /**
     * 保存的文件名称
     */
    private static final String DEFAULT_FILE_NAME = "mccard.bin";

    private byte[] track2Data;

    private byte[] track3Data;

    private int track2Length;

    private int track3Length;

    private int reserved;

    private String fileName;

    /** 标志是否获取了磁条　*/
    private boolean loaded = false;

    /**
     * 构造函数，加载磁卡文件
     */
    public MagCardData(String fileName) {
        this.fileName = fileName;
        loaded = allocateBuffers();
        // A null or blank name falls back to mccard.bin, which, like any relative File path,
        // resolves against the working directory.
        if (fileName == null || fileName.trim().length() == 0) {
            this.fileName = DEFAULT_FILE_NAME;
        }
        loaded = loadFromFile();
    }
    
    public MagCardData() {
        loaded = allocateBuffers();
        fileName = DEFAULT_FILE_NAME;
        loaded = loadFromFile();
    }

    public byte[] getTrack2Data() {
        return copyTrack(2);
    }

    public byte[] getTrack3Data() {
        return copyTrack(3);
    }

    /**
     * end is exclusive: begin 3 and end 8 copy cmds[3] to cmds[7], five bytes, to the start of
     * track 2. An empty range gives length 0 and is refused.
     */
    public boolean writeTrack2(byte[] data, int begin, int end) {
        return writeTrackData(data, begin, 2, 0, end - begin);
    }

    public boolean writeTrack3(byte[] data, int begin, int end) {
        return writeTrackData(data, begin, 3, 0, end - begin);
    }

    @Override
    public String toString() {
        String result = "";
        result += "Trace 2 length: " + track2Length + "\n";
        result += dumpBytes(track2Data, track2Length);
        result += "Trace 3 length: " + track3Length + "\n";
        result += dumpBytes(track3Data, track3Length);
        return result;
    }

    private String dumpBytes(byte[] bytes, int length) {
        String result = "";
        // Clamps the count to the array so that a length larger than the buffer cannot index past
        // it.
        if (bytes.length < length) {
            length = bytes.length;
        }
        for (int i = 0; i < length; i++) {
            String s = "" + i + ": " + "0x" + bytes[i];
            if (bytes[i] > ' ' && bytes[i] < 127) {
                s = s + " " + (char) bytes[i];
            }
            result = result + s + "\n";
        }
        return result;
    }

    /**
     * Returns a new array holding the first trackNLength bytes, so callers cannot change the
     * stored buffers through it. Any track number other than 2 or 3 gives null.
     */
    private byte[] copyTrack(int which) {
        if (which != 2 && which != 3) {
            return null;
        }
        if (which == 2) {
            byte[] t2Data = new byte[track2Length];
            System.arraycopy(track2Data, 0, t2Data, 0, track2Length);
            return t2Data;
        } else if (which == 3) {
            byte[] t3Data = new byte[track3Length];
            System.arraycopy(track3Data, 0, t3Data, 0, track3Length);
            return t3Data;
        } else {
            return null;
        }
    }

    private boolean writeTrackData(byte[] data, int srcOffset, int which, int destOffset, int length) {
        /** check parameters */
        if (which != 2 && which != 3) {
            return false;
        }
        if (data == null) {
            return false;
        }
        if (srcOffset < 0 || destOffset < 0 || length < 1 || (srcOffset + length > data.length)) {
            return false;
        }

        /** 判断是否存在数组越界的问题 */
        if (which == 2 && destOffset + length > track2Length || which == 3 && destOffset + length > track3Length) {
            return false;
        }

        if (which == 2) {
            System.arraycopy(data, srcOffset, track2Data, destOffset, length);
            // Zeroing the tail removes leftovers from a longer earlier write. With offset 0 and
            // length 5, bytes 5 to 119 become 0, and the track length itself is unchanged.
            for (int i = destOffset + length; i < track2Length; i++) {
                track2Data[i] = '\0';
            }
            return true;
        } else if (which == 3) {
            System.arraycopy(data, srcOffset, track3Data, destOffset, length);
            for (int i = destOffset + length; i < track3Length; i++) {
                track3Data[i] = '\0';
            }
            return true;
        } else {
            return true;
        }
    }

    /** 分配磁道数据缓冲区　*/
    private boolean allocateBuffers() {
        /** 假定磁卡返回的数据最多不会超出120字节 */
        track2Length = 120;
        track3Length = 120;

        track2Data = new byte[track2Length];
        track3Data = new byte[track3Length];
        return true;
    }

    /** 从文件将磁道数据读入内存 */
    private boolean loadFromFile() {
        System.out.println(" mccard filename:"+fileName);
        File f = new File(fileName);
        try {
            if (!f.exists()) {
                return false;
            }
            FileInputStream is = new FileInputStream(f);
            int b = is.read();
            // A zero length byte is treated like end of file, so an empty track 2 makes the whole
            // load fail.
            if (b == -1 || b < 1) {
                return false;
            }

            track2Length = b;
            // A length byte can reach 255, more than the 120 allocated, so the buffer grows to
            // fit.
            if (track2Data.length < track2Length) {
                track2Data = new byte[track2Length];
            }
            for (int i = 0; i < track2Length; i++) {
                b = is.read();
                if (b != -1) {
                    track2Data[i] = (byte) b;
                } else {
                    return false;
                }
            }

            b = is.read();
            if (b == -1 || b < 1) {
                return false;
            }
            track3Length = b;
            if (track3Data.length < track3Length) {
                track3Data = new byte[track3Length];
            }
            // Unlike track 2, a short track 3 ends this loop and still counts as a successful
            // load; the missing bytes keep their earlier values.
            for (int i = 0; i < track3Length; i++) {
                b = is.read();
                if (b != -1) {
                    track3Data[i] = (byte) b;
                } else {
                    break;
                }
            }
            is.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void saveToFile() {
        FileOutputStream out;
        try {
            out = new FileOutputStream(fileName);
            // write(int) stores only the low eight bits, which is enough here because lengths come
            // from a single file byte or the fixed 120.
            out.write(track2Length);
            out.write(track2Data, 0, track2Length);
            out.write(track3Length);
            out.write(track3Data, 0, track3Length);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
