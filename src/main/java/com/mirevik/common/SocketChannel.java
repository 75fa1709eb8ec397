/*
 * Wraps a connected Socket, its streams and a NetWork.NetworkType. Reads go straight to the input
 * stream, while writes are serialized on the write lock. closeSocket tears the socket down once,
 * guarded by closeEvent and the isConnected flag, and notifies waiters that waitCloseIsFinished
 * holds on the same monitor for up to a second.
 */
package com.mirevik.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class SocketChannel {

    // 当前的socket句柄
    private Socket socket;
    private NetWork.NetworkType networkType;
    private InputStream in;
    private OutputStream out;
    // 写操作的锁
    private Object write = new Object();
    /**
     * Monitor shared by closeSocket, which notifies, and waitCloseIsFinished, which waits.
     */
    private Object closeEvent = new Object();
    // 是否是连接着的
    private volatile boolean isConnected = true;
    
    public SocketChannel(Socket _s, NetWork.NetworkType _networkType){
    	this(_s, _networkType, null, null);
    }
    
    public SocketChannel(
    		Socket _s, NetWork.NetworkType _networkType, 
    		InputStream _in, OutputStream _out){
    	// Streams passed in are used as given; a null one is taken from the socket. If getting the
    	// input stream fails, the socket is closed and out stays unset.
    	socket = _s;
    	networkType = _networkType;
    	in  = _in;
    	out = _out;
    	if(in == null)
    	{
            try {
				in = _s.getInputStream();
			} catch (IOException e) {
				closeSocket();
                return;
			}
    	}
    	
    	if(out == null)
    	{
    		try {
				out = _s.getOutputStream();
			} catch (IOException e) {
				closeSocket();
			}
    	}
    }

    public int recv() throws IOException {
        try {
            // Returns -1 at end of stream rather than throwing.
            return in.read();
        } catch (IOException ex) {
            throw ex;
        } catch (Throwable te) {
            throw new IOException(te);
        }
    }

    public boolean recvData(byte[] data, int offset, int length) throws IOException {
        int startOffset = offset;
        int retLenght = 0;  
        try {
        	int l = length;
            // Reads until length bytes arrive; a read of -1 ends the loop and throws. A length of
            // 0 reads 0 and returns true.
            while ((retLenght = in.read(data, offset, l)) >= 0) {
                offset += retLenght;
                l -= retLenght;
                if(l <= 0){
                	return true;
                }
            }
            System.out.print("recv timeout cause:"+retLenght);
            throw new IOException("recv timeout!");
        } catch (SocketTimeoutException se) {
            // A timeout before any byte arrives returns false so the caller can retry; after
            // partial data it throws, since those bytes are already consumed.
            if (startOffset == offset) {
                return false;
            } else {
                throw new IOException("接收超时！");
            }
        } catch (IOException ex) {
            throw ex;
        } catch (Throwable te) {
        	te.printStackTrace();
            throw new IOException(te);
        }
    }
    
    public void write(byte[] data) throws IOException {
        try {
        	// The lock keeps arrays from concurrent writers from interleaving on the stream.
        	synchronized(write){
        		out.write(data);
        	}
        } catch (IOException ex) {
            throw ex;
        } catch (Throwable te) {
            throw new IOException(te);
        }
    }
    
    public void write(byte[] data, int offset, int length) throws IOException {
        try {
        	synchronized(write){
        		out.write(data, offset, length);
        	}
        } catch (IOException ex) {
            throw ex;
        } catch (Throwable te) {
            throw new IOException(te);
        }
    }

    public void closeSocket() {
        // The trace prints on every call, repeated ones included, before the guard.
        new Exception("closeSocket").printStackTrace();
        synchronized (closeEvent) {
        	// Only the first call closes; later ones return here.
        	if(!isConnected) return;
        	isConnected = false;
            if (socket != null) {
            	try{ if(in != null)  in.close(); }catch(Throwable e){}
            	try{ if(out != null) out.close(); }catch(Throwable e){}
            	try{ socket.shutdownInput(); }catch(Throwable e){}
            	try{ socket.shutdownOutput(); }catch(Throwable e){}
            	try{ socket.close(); }catch(Throwable e){}
            	// The notify runs only when a socket is present.
            	closeEvent.notify();
            }
        }
    }

    /**
     * 确保Close事件完成
     * 
     * @throws InterruptedException
     * 
     * @return true表示连接已断开,false表示仍在连接
     */
    public boolean waitCloseIsFinished() throws InterruptedException {
    	synchronized(closeEvent){
    		// wait ends on notify or after 1000 ms; if the close happened before this call, the
    		// notify is missed and the full second passes before the flag is read.
    		closeEvent.wait(1000);
    	}
        return !isConnected;
    }

	public NetWork.NetworkType getNetworkType() {
		return networkType;
	}
	
	public boolean isConnected(){
		return isConnected;
	}
	
 }
