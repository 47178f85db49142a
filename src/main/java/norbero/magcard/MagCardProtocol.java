/*
 * Interprets escape-sequence commands that a terminal sends to a magnetic-card reader and answers
 * them with track data taken from a MagCardData. parseCommands walks the byte buffer, skips zeros,
 * finds each ESC and dispatches on the byte after it. Some commands only change the stored track
 * standard, density or mode. Read commands wrap track bytes in an ESC 's' ... '?' FS reply, and
 * write commands copy bytes into the card data. A status query answers according to the mode left
 * by the last read or write. Replies reach the TerminalEmulator through printBytes. Card data is
 * reloaded from the default file on each call and saved back once the whole buffer has been
 * consumed.
 */
package norbero.magcard;

import norbero.util.log.Logger;
import norbero.input.TerminalEmulator;

/**
 * 
 *          解析磁卡读写器发出的命令
 */
public class MagCardProtocol {
    
    public static int defaultMode = 1;

    /**
     * mode 类 常量
     */
    private static final int MODE_NONE = 0;

    private static final int MODE_READ_TRACK2 = 1;

    private static final int MODE_READ_TRACK3 = 2;

    private static final int MODE_READ_BOTH = 3;

    private static final int MODE_RW_TRACK2 = 4;

    private static final int MODE_RW_TRACK3 = 5;

    private static final int MODE_WRITE_BOTH = 6;

    /**
     * 默认2磁道标准
     */
    private static final int DEFAULT_TRACK_MODE = 1;

    /** 命令头尾所占的字节数 */
    private static final int DEFAULT_BLOCK_SIZE = 4;

    /** 2磁道标准（1 或 4） */
    private int track;

    /** 210 bpi, 75 bpi密度 */
    private boolean highDensity;

    /** 读写2, 3道磁条，共六种类型 */
    private int mode;

    /** 磁卡数据 */
    private MagCardData cardData;
    
    /** 命令错误标志 */
    public boolean   hasError = false;

    /**
     * Receives reply bytes. It is null with the no-argument constructor, in which case replies are
     * only logged.
     */
    private TerminalEmulator output;

    public MagCardProtocol() {
        resetState();
        output = null;
    }

    public MagCardProtocol(TerminalEmulator output) {
        resetState();
        this.output = output;
    }

    /**
     * parseCommands replaces cardData with a freshly loaded MagCardData on every call, so a value
     * set here is overwritten by the next parse.
     */
    public void setCardData(MagCardData cardData) {
        this.cardData = cardData;
    }

    /**
     * 
     * 解析终端发来的磁卡读写命令，并把应答发回终端。
     * 
     */
    public int parseCommands(byte[] cmds, int length) {
        // Returns length when every byte has been handled. An unfinished command at the end of the
        // buffer instead makes it return an index pointing back at that command's ESC or its
        // command byte.
        int iIndex = 0;
        byte[] result = null;
        System.out.println("mcrw, parseCmd");
        // Each call reloads mccard.bin, which discards the card data from any earlier call.
        cardData = new MagCardData();
        hasError = false;
        try {
            // Delays every call by 100 ms; an interruption is ignored.
            Thread.sleep(100);
        } catch (Exception e) {
        }
        Logger.getInstance().write("\n cmd  length:" + length + " cmd is:\n");
        // The log stops at the first zero byte, although parsing itself continues past zeros.
        for (int i = 0; i < length && cmds[i] != 0; i++) {
            Logger.getInstance().write(cmds[i] + " ");
        }
        while (true) {
            if (iIndex >= length) {
                // Only this exit saves the card data. The early returns for cut-off commands leave
                // the file as it was.
                cardData.saveToFile();
                return length;
            }
            // 过滤掉多余的空字符
            while (iIndex < length && cmds[iIndex] == 0) {
                iIndex++;
            }
            if (iIndex >= length) {
                // Back at the loop top, iIndex >= length holds, so the buffer is saved and length
                // returned, because only zeros remained.
                continue;
            }
            // ESC '[' '0' '-' and ESC '[' '0' '=' (bytes 27, 91, 48, 45 or 61) are only logged,
            // and all four bytes are consumed.
            if ((iIndex + 3 < length && cmds[iIndex] == 27 && cmds[iIndex + 1] == 91 && cmds[iIndex + 2] == 48 && cmds[iIndex + 3] == 45)) {
                Logger.getInstance().write("close keyboard\n");
                iIndex += 4;
                continue;
            }
            if ((iIndex + 3 < length && cmds[iIndex] == 27 && cmds[iIndex + 1] == 91 && cmds[iIndex + 2] == 48 && cmds[iIndex + 3] == 61)) {
                Logger.getInstance().write("open keyboard\n");
                iIndex += 4;
                continue;
            }
            // 查找转义字符
            while ((iIndex < length) && cmds[iIndex] != 27) {
                iIndex++;
            }
            // No ESC was found, so the stray bytes are logged and hasError is set. iIndex then
            // equals length, and the check below returns length - 1.
            if (iIndex >= length || cmds[iIndex] != 27) {
                byte current = iIndex < length ? cmds[iIndex] : 0;
                System.out.println("mc cmds error, cmds["+iIndex+"]:" + current);
                Logger.getInstance().write("错误的磁条读写命令:[");
                while (iIndex < length && cmds[iIndex] != 27) {
                    Logger.getInstance().write(cmds[iIndex] + " ");
                    iIndex++;
                }
                Logger.getInstance().write("]");
                
                // 标记磁卡命令有错误
                hasError = true;
                Logger.getInstance().write("iIndex:" + iIndex + " cmds[iIndex]:" + current +"\n");
            }
            iIndex++;
            if (iIndex >= length) {
                // An ESC as the last byte leaves no command byte, so the index of that ESC, length
                // - 1, is returned.
                return length - 1;
            }
            switch (cmds[iIndex]) {
            case 0x30:
                resetState();
                iIndex++;
                Logger.getInstance().write("reset\n");
                break;
            case 0x31:
                track = 1;
                iIndex++;
                Logger.getInstance().write("2磁道标准1\n");
                break;
            case 0x34:
                track = 4;
                iIndex++;
                Logger.getInstance().write("2磁道标准4\n");
                break;
            case 0x4C:
                highDensity = false;
                iIndex++;
                Logger.getInstance().write("置2磁道为 75 bpi\n");
                break;
            case 0x48:
                highDensity = true;
                iIndex++;
                Logger.getInstance().write("置2磁道为 210 bpi\n");
                break;
            case 0x5D: {
                // getTrackData returns the whole buffer, 120 zero-padded bytes unless the file set
                // another length. buildTrackCommand cuts it at the first zero, so track "123" is
                // answered with ESC 's' '1' '2' '3' '?' FS.
                byte[] track2 = getTrackData(2);
                Logger.getInstance().write("读2磁道:[" + new String(track2) + "]\n");
                for (int i = 0; i < track2.length; i++) {
                    Logger.getInstance().write(track2[i] + " ");
                }
                Logger.getInstance().write("]\n");
                setMode(MODE_READ_TRACK2);
                result = buildTrackCommand(1, track2);
                printBytes(result);
                iIndex++;
                Logger.getInstance().write("读2磁道(含头尾)," );
                for (int i = 0; i < result.length; i++) {
                    Logger.getInstance().write(result[i] + " ");
                }
                Logger.getInstance().write("]\n");
                break;
            }
            case 0x6A:
                // 返回设备状态
                Logger.getInstance().write("get mc status!\n");
                // The reply depends on the mode set by the last read or write. That mode is kept
                // across parseCommands calls until ESC '0' resets it.
                printBytes(getStatusBytes());
                iIndex++;
                break;
            case 0x42:
                // ESC 'B' at the very end steps back to the ESC and returns it as an unfinished
                // command.
                if (iIndex + 1 >= length) {
                    iIndex--;
                    return iIndex;
                }
                iIndex++;
                // Only 'B' followed by ']' reads both tracks; any other second byte is skipped
                // with no reply.
                if (cmds[iIndex] == 93) {
                    byte[] track2 = getTrackData(2);
                    byte[] track3 = getTrackData(3);
                    setMode(MODE_READ_BOTH);
                    result = buildDualTrackCommand(3, track2, track3);
                    Logger.getInstance().write("同时读2,3磁道:[\n");
                    for (int i = 0; i < track2.length; i++) {
                        Logger.getInstance().write(track2[i] + " ");
                    }
                    Logger.getInstance().write("\n");
                    for (int i = 0; i < track3.length; i++) {
                        Logger.getInstance().write(track3[i] + " ");
                    }
                    Logger.getInstance().write("]\n");
                    Logger.getInstance().write("MC返回内容:\n[");
                    for (int i = 0; i < result.length; i++) {
                        Logger.getInstance().write(result[i] + " ");
                    }
                    Logger.getInstance().write("]\n");
                    printBytes(result);
                }
                iIndex++;
                break;
            case 0x54:
                if (iIndex + 1 >= length) {
                    iIndex--;
                    return iIndex;
                }
                iIndex++;
                if (cmds[iIndex] == 93) {
                    result = getTrackData(3);
                    setMode(MODE_READ_TRACK3);
                    Logger.getInstance().write("读3磁道:[" + new String(result) + "]\n");
                } else {
                    iIndex++;
                    break;
                }
                for (int i = 0; i < result.length; i++) {
                    if (result[i] != 0) {
                        Logger.getInstance().write(result[i] + " ");
                    } else {
                        break;
                    }
                }
                Logger.getInstance().write("]\n");
                // Type 2 inserts 'A' after ESC 's', so a track-3 reply is one byte longer than a
                // track-2 reply of the same data.
                result = buildTrackCommand(2, result);
                printBytes(result);
                iIndex++;
                Logger.getInstance().write("读3磁道(含头尾)[");
                for (int i = 0; i < result.length; i++) {
                    if (result[i] != 0) {
                        Logger.getInstance().write(result[i] + " ");
                    } else {
                        break;
                    }
                }
                Logger.getInstance().write("]\n");
                break;
            case 37:
                // '%' followed by 'B' or 'A' is logged as opening or closing the reader. With any
                // other byte, iIndex stays on '%', and the next pass scans ahead to the following
                // ESC.
                if (iIndex + 1 < length && cmds[iIndex + 1] == 66) {
                    Logger.getInstance().write("打开磁卡读写器\n");
                    iIndex += 2;
                } else if (iIndex + 1 < length && cmds[iIndex + 1] == 65) {
                    Logger.getInstance().write("关闭磁卡读写器\n");
                    iIndex += 2;
                }
                break;
            case 0x74:
                int commandStart = iIndex;
                if (iIndex + 1 >= length) {
                    iIndex--;
                    return iIndex;
                }
                iIndex++;
                // 'A' right after 't' writes track 3 only. The data runs up to the terminator GS
                // ESC '\' (29, 27, 92), which is not written. For example, ESC 't' 'A' '9' '9' GS
                // ESC '\' writes "99" and moves iIndex past the '\'.
                if (cmds[iIndex] == 65) {
                    int endIndex = iIndex;
                    while (endIndex + 2 < length && (cmds[endIndex] != 29 || cmds[endIndex + 1] != 27 || cmds[endIndex + 2] != 92)) {
                        endIndex++;
                    }
                    if (endIndex + 2 >= length || cmds[endIndex] != 29 || cmds[endIndex + 1] != 27 || cmds[endIndex + 2] != 92) {
                        Logger.getInstance().write("写三道的命令错误！！！\n");
                        // iIndex is on 'A' here, so the value returned points at the 't'.
                        iIndex--;
                        return iIndex;
                    }
                    writeTrackRange(3, cmds, iIndex + 1, endIndex);
                    setMode(MODE_RW_TRACK3);
                    Logger.getInstance().write("写三磁道:[");
                    for (int i = iIndex + 1; i < endIndex; i++) {
                        Logger.getInstance().write(cmds[i] + " ");
                    }
                    Logger.getInstance().write("]\n");
                    iIndex = endIndex + 3;
                } else {
                    // Otherwise track-2 data starts right after 't' and runs to the first ESC or
                    // 'A', so track-2 data written this way cannot contain 'A'.
                    int endIndex = iIndex;
                    while (endIndex < length && cmds[endIndex] != 27 && cmds[endIndex] != 65) {
                        endIndex++;
                    }
                    if (endIndex == length) {
                        Logger.getInstance().write("写磁道命令错误！\n");
                        iIndex--;
                        return iIndex;
                    }
                    // Track 2 alone ends in GS ESC '\'. The GS before the ESC is excluded from the
                    // written range, and iIndex moves past the '\'. If the ESC is not part of that
                    // terminator and no 'A' was found, neither branch runs, and the next pass
                    // restarts at that ESC.
                    if (endIndex + 1 < length && cmds[endIndex] == 27 && cmds[endIndex - 1] == 29 && cmds[endIndex + 1] == 92) {
                        writeTrackRange(2, cmds, iIndex, endIndex - 1);
                        setMode(MODE_RW_TRACK2);
                        Logger.getInstance().write("写2磁道[");
                        for (int i = iIndex; i < endIndex - 1; i++) {
                            Logger.getInstance().write(cmds[i] + " ");
                        }
                        Logger.getInstance().write("]\n");
                        iIndex = endIndex + 2;
                    } else if (cmds[endIndex] == 65) {
                        writeTrackRange(2, cmds, iIndex, endIndex);
                        int beginIndex = endIndex + 1;
                        while (beginIndex + 2 < length && (cmds[beginIndex] != 29 || cmds[beginIndex + 1] != 27 || cmds[beginIndex + 2] != 92)) {
                            beginIndex++;
                        }
                        if (beginIndex + 2 >= length) {
                            Logger.getInstance().write("写磁道命令错误！\n");
                            iIndex--;
                            return iIndex;
                        }
                        writeTrackRange(3, cmds, endIndex + 1, beginIndex);
                        setMode(MODE_WRITE_BOTH);
                        // iIndex is left on the GS. The next pass finds the ESC after it, and the
                        // '\' then falls into the default case, which skips ahead to the following
                        // ESC.
                        iIndex = beginIndex;
                    }
                }
                break;
            default:
                // Unknown command bytes, such as the '[' of ESC '[' '/' sequences, are skipped up
                // to the next ESC.
                while (iIndex < length && cmds[iIndex] != 0x1b) {
                    iIndex++;
                }
                break;
            }
        }
    }

    private void resetState() {
        // Restores high density, track standard 1 and no mode. This runs from both constructors
        // and from ESC '0'.
        highDensity = true;
        track = DEFAULT_TRACK_MODE;
        setMode(MODE_NONE);
    }

    private byte[] getTrackData(int which) {
        // Gives null when no card data is set; parseCommands always sets it before reaching here.
        if (cardData == null) {
            return null;
        }
        if (which == 2) {
            return cardData.getTrack2Data();
        } else if (which == 3) {
            return cardData.getTrack3Data();
        } else {
            return null;
        }
    }

    /**
     * end is exclusive and is passed straight to the MagCardData writer. parseCommands ignores the
     * result, so a refused write (empty, or longer than the track) still sets the write mode.
     */
    private boolean writeTrackRange(int which, byte[] cmds, int start, int end) {
        if (cardData == null) {
            return false;
        }
        if (which == 2) {
            return cardData.writeTrack2(cmds, start, end);
        } else if (which == 3) {
            return cardData.writeTrack3(cmds, start, end);
        } else {
            return false;
        }
    }

    private void setMode(int mode) {
        this.mode = mode;
    }

    private byte[] getStatusBytes() {
        // Eight zeroed bytes. printBytes stops at the first zero, so only the filled prefix is
        // sent, and MODE_NONE sends nothing.
        byte[] s = new byte[DEFAULT_BLOCK_SIZE*2];
        switch (mode) {
        case MODE_READ_TRACK2:
            // Read-track-2 logs one extra line and then falls through to share the ESC 'r' 'p'
            // reply of read/write track 2.
            Logger.getInstance().write("read second track\n");
        case MODE_RW_TRACK2:
            Logger.getInstance().write("getStatus read/write second track\n");
            s[0] = (byte) 27;
            s[1] = (byte) 114;
            s[2] = (byte) 112;
            break;
        case MODE_READ_TRACK3:
        case MODE_RW_TRACK3:
            Logger.getInstance().write("getStatus read/write third track\n");
            s[0] = (byte) 27;
            s[1] = (byte) 84;
            s[2] = (byte) 114;
            s[3] = (byte) 112;
            break;
        // Reading both tracks and writing both tracks give the same ESC 'B' 'r' 'p' reply.
        case MODE_READ_BOTH:
            Logger.getInstance().write("getStatus read both tracks\n");
            s[0] = (byte) 27;
            s[1] = (byte) 66;
            s[2] = (byte) 114;
            s[3] = (byte) 112;
            break;
        case MODE_WRITE_BOTH:
            Logger.getInstance().write("getStatus write both tracks\n");
            s[0] = (byte) 27;
            s[1] = (byte) 66;
            s[2] = (byte) 114;
            s[3] = (byte) 112;
            break;
        default: /* 默认情况下的状态　*/
            Logger.getInstance().write("getStatus default\n");
            break;
        }
        return s;
    }

    private byte[] buildTrackCommand(int which, byte[] data) {
        int i = 0;
        byte[] command = null;

        // i ends at the first zero byte, or at the array length if the data has none.
        for (; i < data.length && data[i] != 0; i++)
            ;
        switch (which) {
        case 1:
            // Two header bytes (ESC 's') and two trailer bytes ('?' FS) make up
            // DEFAULT_BLOCK_SIZE, so three data bytes give a 7-byte command, or 8 with the 'A' of
            // type 2. Any other type returns null.
            command = new byte[i + DEFAULT_BLOCK_SIZE];
            command[0] = (byte) '\033';
            command[1] = (byte) 's';
            System.arraycopy(data, 0, command, 2, i);
            command[2 + i] = (byte) '?';
            command[2 + i + 1] = (byte) '\034';
            break;
        case 2:
            command = new byte[i + DEFAULT_BLOCK_SIZE + 1];
            command[0] = (byte) '\033';
            command[1] = (byte) 's';
            command[2] = (byte) 'A';
            System.arraycopy(data, 0, command, 3, i);
            command[3 + i] = (byte) '?';
            command[3 + i + 1] = (byte) '\034';
            break;
        default:
            break;
        }
        return command;
    }

    /**
     * build a command which contains both track 2 and track 3
     * @param which 命令类型，只支持3
     * @param data1 2磁道数据
     * @param data2 3磁道数据
     * @return      返回 相关字节
     */
    private byte[] buildDualTrackCommand(int which, byte[] data1, byte[] data2) {
        if (which != 3) {
            return null;
        }
        int i = 0;
        int j = 0;
        // Track bytes stop at a zero or a space (32), whereas buildTrackCommand stops only at
        // zero.
        for (; i < data1.length && data1[i] != 0 && data1[i] != 32; i++)
            ;
        for (; j < data2.length && data2[j] != 0 && data2[j] != 32; j++)
            ;
        // Layout is ESC 's', track 2, 'A', track 3, '?' FS. With 3 and 2 track bytes, the array is
        // 3 + 2 + 5 = 10 bytes long.
        byte[] command = new byte[i + j + DEFAULT_BLOCK_SIZE + 1];
        command[0] = (byte) 27;
        command[1] = (byte) 115;
        for (int k = 0; k < i; k++) {
            command[2 + k] = data1[k];
        }
        command[2 + i] = (byte) 65;/** A */
        for (int k = 0; k < j; k++) {
            command[2 + i + 1 + k] = data2[k];
        }
        command[2 + i + 1 + j] = (byte) 63;
        command[2 + i + 1 + j + 1] = (byte) 28;
        return command;
    }

    private void printBytes(byte[] bytes) {
        if (bytes == null || output == null) {
            return;
        }
        // Bytes go out one at a time as chars up to the first zero. A null array or a missing
        // output sends nothing.
        for (int i = 0; i < bytes.length && bytes[i] != 0; i++) {
            output.sendChar((char) bytes[i]);
        }
    }

    
    /**
     * 用一组示例命令调用解析函数
     */
    public static void sendSampleCommands(String[] args) {
        // Without a terminal output, the replies produced below are only logged.
        MagCardProtocol protocol = new MagCardProtocol();

        // The buffer holds 92 bytes, and 91 are filled. Only index bytes are passed as the length.
        byte[] cmds = new byte[DEFAULT_BLOCK_SIZE*23];
        int index = 0;

        // ESC '[' '/' sequences match no command byte, so the parser's default case skips them.
        cmds[index++] = (byte) 27;
        cmds[index++] = (byte) '[';
        cmds[index++] = (byte) '/';
        cmds[index++] = (byte) '5';
        cmds[index++] = (byte) '1';
        cmds[index++] = (byte) 'l';
        cmds[index++] = (byte) 27;
        cmds[index++] = (byte) '[';
        cmds[index++] = (byte) '/';
        cmds[index++] = (byte) '5';
        cmds[index++] = (byte) '3';
        cmds[index++] = (byte) 'h';
        cmds[index++] = (byte) 27;
        cmds[index++] = (byte) '[';
        cmds[index++] = (byte) '/';
        cmds[index++] = (byte) '5';
        cmds[index++] = (byte) '4';
        cmds[index++] = (byte) 'l';
        cmds[index++] = (byte) 27;
        cmds[index++] = (byte) '[';
        cmds[index++] = (byte) '/';
        cmds[index++] = (byte) '5';
        cmds[index++] = (byte) '0';
        cmds[index++] = (byte) 'h';
        cmds[index++] = (byte) 27;
        cmds[index++] = (byte) '[';
        cmds[index++] = (byte) '/';
        cmds[index++] = (byte) '5';
        cmds[index++] = (byte) '1';
        cmds[index++] = (byte) 'h';
        
        /** 复位 */
        cmds[index++] = (byte) 27;
        cmds[index++] = (byte) '0';
        cmds[index++] = (byte) 27;
        cmds[index++] = (byte) '[';
        cmds[index++] = (byte) '/';
        cmds[index++] = (byte) '5';
        cmds[index++] = (byte) '1';
        cmds[index++] = (byte) 'l';
        cmds[index++] = (byte) 27;
        cmds[index++] = (byte) '[';
        cmds[index++] = (byte) '/';
        cmds[index++] = (byte) '5';
        cmds[index++] = (byte) '0';
        cmds[index++] = (byte) 'h';
        cmds[index++] = (byte) 27;
        cmds[index++] = (byte) '[';
        cmds[index++] = (byte) '/';
        cmds[index++] = (byte) '5';
        cmds[index++] = (byte) '1';
        cmds[index++] = (byte) 'h';
        
        /** 2磁道标准4 */
        cmds[index++] = (byte) 27;
        cmds[index++] = (byte) '4';
        cmds[index++] = (byte) 27;
        cmds[index++] = (byte) '[';
        cmds[index++] = (byte) '/';
        cmds[index++] = (byte) '5';
        cmds[index++] = (byte) '1';
        cmds[index++] = (byte) 'l';
        cmds[index++] = (byte) 27;
        cmds[index++] = (byte) '[';
        cmds[index++] = (byte) '/';
        cmds[index++] = (byte) '5';
        cmds[index++] = (byte) '0';
        cmds[index++] = (byte) 'h';
        cmds[index++] = (byte) 27;
        cmds[index++] = (byte) '[';
        cmds[index++] = (byte) '/';
        cmds[index++] = (byte) '5';
        cmds[index++] = (byte) '1';
        cmds[index++] = (byte) 'h';
        /** 同时读2,3磁道 */
        cmds[index++] = (byte) 27;
        cmds[index++] = (byte) 'B';
        cmds[index++] = (byte) ']';

        cmds[index++] = (byte) 27;
        cmds[index++] = (byte) '[';
        cmds[index++] = (byte) '/';
        cmds[index++] = (byte) '5';
        cmds[index++] = (byte) '1';
        cmds[index++] = (byte) 'l';
        cmds[index++] = (byte) 27;
        cmds[index++] = (byte) '[';
        cmds[index++] = (byte) '/';
        cmds[index++] = (byte) '5';
        cmds[index++] = (byte) '3';
        cmds[index++] = (byte) 'h';
        cmds[index++] = (byte) 27;
        cmds[index++] = (byte) '[';
        cmds[index++] = (byte) '/';
        cmds[index++] = (byte) '5';
        cmds[index++] = (byte) '4';
        cmds[index++] = (byte) 'l';

        // The last sequence ends exactly at the length, so the parser saves the card data and
        // returns 91.
        protocol.parseCommands(cmds, index);
    }

}
