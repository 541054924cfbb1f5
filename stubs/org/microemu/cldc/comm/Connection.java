/*
 * Stand-in for MicroEmulator's comm: connection, which MicroEmulator looks up by this class name
 * and does not ship. "comm:COM0;baudrate=9600" opens the serial device named by the system
 * property comm.COM0 (else "COM0" itself) through jSerialComm, with blocking reads.
 */
package org.microemu.cldc.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;

import org.microemu.cldc.ClosedConnection;

import com.fazecast.jSerialComm.SerialPort;

public class Connection implements ClosedConnection, CommConnection {

    SerialPort port;

    public javax.microedition.io.Connection open(String name) throws IOException {
        String[] parts = name.substring(name.indexOf(':') + 1).split(";");
        port = SerialPort.getCommPort(System.getProperty("comm." + parts[0], parts[0]));
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].startsWith("baudrate=")) {
                port.setBaudRate(Integer.parseInt(parts[i].substring("baudrate=".length())));
            }
        }
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 0, 0);
        if (!port.openPort()) {
            throw new IOException("cannot open " + port.getSystemPortPath());
        }
        return this;
    }

    public int getBaudRate() {
        return port.getBaudRate();
    }

    public int setBaudRate(int baudrate) {
        port.setBaudRate(baudrate);
        return port.getBaudRate();
    }

    public InputStream openInputStream() {
        return port.getInputStream();
    }

    public DataInputStream openDataInputStream() {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() {
        return port.getOutputStream();
    }

    public DataOutputStream openDataOutputStream() {
        return new DataOutputStream(openOutputStream());
    }

    public void close() {
        // jSerialComm's closePort discards output the other end has not yet read, so the last
        // bytes written (the mode 0 sent on exit) get time to leave first.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        port.closePort();
    }
}
