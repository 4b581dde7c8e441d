/*
 * Reads survey data from an mNemo device over a serial port, or from a saved dump file of
 * semicolon-separated bytes, into one static byte buffer, then parses that buffer into Section
 * objects that hold Shot records. initMnemo must run first, since it picks the port and sets the
 * protocol version that both readMnemoData and the parser branch on. readMnemoData and
 * loadMnemoDMP each refill the shared buffer and then call analyzeMnemoBuffer. saveTransferBuffer
 * writes that buffer out in the format loadMnemoDMP reads. All state is static, so the class holds
 * one port, one version and one buffer at a time.
 */
package com.garribex.mnemo;

import com.fazecast.jSerialComm.SerialPort;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class to communicate with mNemo versions 1 and 2.
 * Communication :
 * <~> v1 (basic bytes array)
 * C 67 followed by the current date and time: starts a transfer
 * <p>
 * <~> v2
 * getdata 103-101-116-100-97-116-97-10: starts a transfer
 */
public class Mnemo {

    /**
     * Holds the raw bytes of the last transfer or loaded file; each read or load clears and
     * refills it, and the parser and saver read it by index.
     */
    private static final CopyOnWriteArrayList<Byte> transferBuffer = new CopyOnWriteArrayList<>();
    private static SerialPort comPort;
    /**
     * Set by initMnemo; v1 and v2 choose the start command and whether trailing bytes are excluded
     * from parsing, and undefined sends no command.
     */
    private static MNType mnemoType = MNType.v1;

    /**
     * Loads a Mnemo data file (.dmp)
     *
     * @param dataSections An ArrayList<Section> to return the read sections
     * @param file         The file to read
     */
    public static void loadMnemoDMP(ArrayList<Section> dataSections, File file) {
        // Lines are joined without separators, so a number split across a line break becomes a
        // single token.
        try (BufferedReader fichier = new BufferedReader(new FileReader(file.getPath()))) {
            StringBuilder sBuffer = new StringBuilder();
            String temp;
            while ((temp = fichier.readLine()) != null)
                sBuffer.append(temp);
            // split drops the trailing empty token after the last semicolon, so saveTransferBuffer
            // output parses cleanly; any token outside -128..127 throws, the catch logs it, and
            // analysis is skipped, leaving the buffer partly filled.
            String[] bytes = sBuffer.toString().split(";");
            transferBuffer.clear();
            for (String b : bytes)
                transferBuffer.add(Byte.parseByte(b));
            analyzeMnemoBuffer(dataSections);
        } catch (Exception ex) {
            Logger.getLogger(Mnemo.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Read station data from the mNemo by serial port and analyze it when the transfer is finish
     *
     * @param dataSections An ArrayList<Section> to return the read sections
     * @param baudRate     An integer indicates the baud rate serial port
     * @throws InterruptedException if interrupted while waiting for the device
     */
    public static void readMnemoData(ArrayList<Section> dataSections, int baudRate) throws InterruptedException {
        // comPort is assigned only by initMnemo, so that call must have found a port before this
        // one runs.
        comPort.openPort();
        comPort.setBaudRate(baudRate);
        if (mnemoType == MNType.v1) {
            //byte to start transfer
            byte[] b = new byte[6];
            // The v1 handshake sends one start byte, pauses 100 ms, then sends five date and time
            // bytes, reusing the same array.
            b[0] = (byte) 67;
            comPort.writeBytes(b, 1);
            Thread.sleep(100);
            LocalDateTime now = LocalDateTime.now();
            b[0] = (byte) (now.getYear() % 1000);
            b[1] = (byte) now.getMonthValue();
            b[2] = (byte) now.getDayOfMonth();
            b[3] = (byte) now.getHour();
            b[4] = (byte) now.getMinute();
            comPort.writeBytes(b, 5);
        } else if (mnemoType == MNType.v2) {
            final byte[] command = new byte[]{103, 101, 116, 100, 97, 116, 97, 10};
            comPort.writeBytes(command, command.length);
            Thread.sleep(100);
        }

        //read bytes from serial port until nothing arrives for about 2 seconds
        byte[] readBuffer;
        int nTry = 0;
        transferBuffer.clear();
        do {
            // Polls every 20 ms. nTry counts idle polls and is reset after every chunk, so the
            // wait ends after 100 empty polls in a row rather than after a fixed total time.
            while (comPort.bytesAvailable() <= 0) {
                Thread.sleep(20);
                nTry++;
                if (nTry == 100) break;
            }
            if (nTry == 100) break;
            nTry = 0;
            // The array is sized to what is waiting right now, so each pass copies one chunk into
            // the shared buffer.
            readBuffer = new byte[comPort.bytesAvailable()];
            comPort.readBytes(readBuffer, readBuffer.length);
            for (byte b : readBuffer)
                transferBuffer.add(b);
        } while (true);
        comPort.closePort();

        analyzeMnemoBuffer(dataSections);
    }


    /**
     * Walks the buffer from index 0 and appends one Section per record to dataSections without
     * clearing it, so earlier results in the list are kept.
     */
    private static void analyzeMnemoBuffer(ArrayList<Section> dataSections) {
        //analyze data
        int i = 0;
        int len = transferBuffer.size();
        //mnemo v2 returns a final string MN2Over
        if (mnemoType == MNType.v2)
            len -= "MN2Over".length();
        // Records are scanned until fewer than three bytes remain before the end (or before the v2
        // trailer).
        while (i < len - 2) {
            Section section = new Section();
            //skip to the section start byte (2)
            byte b = 0;
            // Bytes before the next value 2 are skipped as padding.
            while (b != 2) {
                b = readByteFromEEProm(i);
                i++;
            }
            byte OC = 0;
            // Accepts opcodes 0x10 to 0x17 inclusive; the matched value is only used to stop the
            // scan and is not stored.
            while ((OC != 0x10) && (OC != 0x11) && (OC != 0x12) && (OC != 0x13) && ((OC != 0x14)) && (OC != 0x15) && (OC != 0x16) && (OC != 0x17)) {
                OC = readByteFromEEProm(i);
                i++;
            }
            // Four bytes after the opcode are read and discarded, and the section date is taken
            // from the clock at parse time.
            b = readByteFromEEProm(i);
            i++;
            b = readByteFromEEProm(i);
            i++;
            b = readByteFromEEProm(i);
            i++;
            b = readByteFromEEProm(i);
            i++;
            section.setDateSurey(LocalDateTime.now());
            StringBuilder nameStation = new StringBuilder();
            // Three bytes, each cast to a char, form the station name.
            for (int j = 0; j < 3; j++) {
                b = readByteFromEEProm(i);
                nameStation.append((char) b);
                i++;
            }
            section.setName(nameStation.toString());
            b = readByteFromEEProm(i);
            i++;
            // Byte 0 or 1 indexes SurveyDirection; any other value ends the whole parse, and the
            // current section is not added.
            if ((b == 0) || (b == 1))
                section.setDirection(SurveyDirection.values()[b]);
            else
                break;
            // Each shot record is 16 bytes: a type byte, seven big-endian 16-bit values and a
            // marker byte. For example, length bytes 0x01 0x2C give 300, which is stored as 3.0.
            Shot shot;
            do {
                shot = new Shot();
                byte typeBuff;
                try {
                    typeBuff = readByteFromEEProm(i);
                } catch (Exception e) {
                    break;
                }
                i++;
                // A type outside 0..3 ends this section's shots without an EOC record being seen.
                if ((typeBuff > 3) || (typeBuff < 0)) break;
                shot.setTypeShot(TypeShot.values()[typeBuff]);
                shot.setHeadingIn(readIntFromEEProm(i));
                i += 2;
                shot.setHeadingOut(readIntFromEEProm(i));
                i += 2;
                shot.setLength((double) Math.round(readIntFromEEProm(i)) / (double) 100);
                i += 2;
                shot.setDepthIn((double) Math.round(readIntFromEEProm(i)) / (double) 100);
                i += 2;
                shot.setDepthOut((double) Math.round(readIntFromEEProm(i)) / (double) 100);
                i += 2;
                shot.setPitchIn(readIntFromEEProm(i));
                i += 2;
                shot.setPitchOut(readIntFromEEProm(i));
                i += 2;
                shot.setMarkerIndex(readByteFromEEProm(i));
                i++;
                // The EOC record is consumed in full but never stored, so it only closes the
                // section.
                if (shot.getTypeShot() != TypeShot.EOC)
                    section.getShots().add(shot);
            } while (shot.getTypeShot() != TypeShot.EOC);
            dataSections.add(section);
        }
    }

    /**
     * Joins two bytes high byte first into a signed short, widened to int: 0xFF 0xFE gives -2, and
     * 0x01 0x2C gives 300.
     */
    private static int readIntFromEEProm(int position) {
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.put(transferBuffer.get(position));
        bb.put(transferBuffer.get(position + 1));
        return bb.getShort(0);
    }

    private static byte readByteFromEEProm(int position) {
        return transferBuffer.get(position);
    }

    /**
     * Looks for a serial port connected to an mNemo and detects its version
     *
     * @return boolean indicating the presence
     */
    public static boolean initMnemo() {
        // Reset first so that a failed search leaves no stale version from an earlier call.
        mnemoType = MNType.undefined;
        if (SerialPort.getCommPorts().length == 0)
            return false;
        SerialPort[] commPorts = SerialPort.getCommPorts();
        // Ports matching the v1 names take priority, and the first match wins; only if none match
        // is the v2 board searched for.
        comPort = Arrays.stream(commPorts)
                .filter(p -> p.getDescriptivePortName().contains("USB Serial Port") ||
                        p.getDescriptivePortName().contains("MNemo") ||
                        p.getDescriptivePortName().contains("MCP2221") ||
                        p.getSystemPortName().contains("tty.usbmodem"))
                .findFirst().orElse(null);
        if (comPort != null) {
            mnemoType = MNType.v1;
        } else {
            comPort = Arrays.stream(commPorts).filter(p -> p.getPortDescription().contains("Nano RP2040 Connect")).findFirst().orElse(null);
            if (comPort != null) {
                mnemoType = MNType.v2;
            }
        }
        return comPort != null;
    }


    /**
     * Save the last transfer to a file
     *
     * @param file The file to write
     */
    public static void saveTransferBuffer(File file) {
        // Writes each byte as a signed decimal followed by ';'; a failed write of one byte is
        // logged and the remaining bytes are still attempted.
        try (FileWriter fWriter = new FileWriter(file.getPath())) {
            transferBuffer.stream().forEach(b -> {
                try {
                    fWriter.write(b.toString() + ";");
                } catch (IOException ex) {
                    Logger.getLogger(Mnemo.class.getName()).log(Level.SEVERE, null, ex);
                }
            });
            fWriter.flush();
            fWriter.close();
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }
}
