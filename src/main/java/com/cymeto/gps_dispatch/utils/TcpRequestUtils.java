/*
 * Builds JSON-style command strings for a GPS dispatch server and sends them over a TCP socket as
 * framed packets. sendPacket measures the payload and escapes it as uppercase hex. It then wraps
 * it in a 7E-delimited frame with an eight-digit length field and converts the hex back to bytes
 * before writing. Each message builder puts the user's server, user and session ids and the
 * version in a head object.
 */
package com.cymeto.gps_dispatch.utils;

import android.text.TextUtils;

import com.cymeto.gps_dispatch.bean.CarNode;
import com.cymeto.gps_dispatch.bean.User;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * TCP封装类
 */
public class TcpRequestUtils {
    /**
     * Returns the index of c among the uppercase hex digits, so 'A' gives 10 and a lowercase or
     * non-hex character gives -1.
     */
    public static byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }
    public static int times=0;
    // 连接服务器
    public static Socket startSocket(String host,int port) throws IOException {
        return new Socket(host, port);
    }

    // 关闭连接
    public static void closeSocket(Socket socket) throws IOException {
        if (socket != null) {
            socket.close();
        }
    }
    public  static boolean sendPacket(Socket socket,String content){
        return sendPacket(socket,content,false);
    }
    //发送报文
    public  static boolean sendPacket(Socket socket,String content,boolean isDebug){
        // The socket must be non-null; an unconnected socket or empty content is rejected without
        // writing.
        if(!socket.isConnected()||TextUtils.isEmpty(content)) return false;
        byte[] arrayByte=content.getBytes();
        // The length covers the unescaped payload plus 9 fixed frame bytes: 7E, four length bytes,
        // 0000, 00 and 7E. For content "ab" it is 2+9=11, hex "0000000B", giving the bytes 7E 00
        // 00 00 0B 00 00 61 62 00 7E. In debug mode the character count replaces the byte count.
        String protocolNumber =addPrefixZero(Integer.toHexString(isDebug?content.length()+9:arrayByte.length+9).toUpperCase(),8);
        StringBuilder  sb=mayBeTransfered(arrayByte);
        String head="7E"+protocolNumber+"0000";
        String string=head+sb.toString()+"007E";
        byte[] bypes=chars2Bytes(string);
        try {
            OutputStream os=socket.getOutputStream();
            os.write(bypes);
            os.flush();
        } catch (IOException e) {
            // A failed write closes the socket, which leaves callers to reconnect with
            // startSocket.
            try {
                socket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return false;
        }
        return true;
    }
    // 十六进制字符串转字节
    private static byte[] chars2Bytes(String string){
        // Reads two hex characters per byte, high nibble first; an odd trailing character is
        // dropped.
        int len=string.length()/2;
        char[] chars=string.toCharArray();
        byte[] bytes=new byte[len];
        for(int i=0;i<len;i++)
            bytes[i]=(byte)(charToByte(chars[i*2])<<4|charToByte(chars[i*2+1]));
        return bytes;
    }
    // 前补零
    private  static String  addPrefixZero(String string,int len){
        int count=len-string.length();
        // Strings of len or more characters are returned unchanged; "B" with len 8 becomes
        // "0000000B".
        if(count>0){
            for(int i=0;i<count;i++){
                string="0"+string;
            }
        }
        return string;
    }
    // 转义检查
    private static StringBuilder mayBeTransfered(byte[] arrayByte){
        String s7e="7E";
        String s7d="7D";
        String hex;
        StringBuilder sb=new StringBuilder();
        for(byte b:arrayByte){
            hex=Integer.toHexString(b & 0xFF).toUpperCase();
            // Single-digit values get a leading 0, so byte 0x05 becomes "05". The 7D and 7E checks
            // below only ever see two-digit values.
            if(hex.length()<2){
                sb.append(0).append(hex);
            }else if(hex.equals(s7d)){
                sb.append("7D01");
            }else if(hex.equals(s7e)){
                sb.append("7D02");
            }else{
                sb.append(hex);
            }
        }
        return sb;
    }
    //注销包
    public static String unRegisterMsg(User user,int index){
        String msg=null;
        if(user==null) return msg;
        msg="{'head':{'cmd':'unregister_gps','server_id':'"+user.getServer_ip()+
            "','user_id':'"+user.getUser_id()+"','session_id':'"+user.getSession_id()+"','version':'android:"+user.getVersionName()+"'}"+
            ",'content':{'reason':'"+index+"'}}";
        return msg;
    }
    //注册包
    public static String registerMsg(User user,int id){
        String msg=null;
        if(user==null) return msg;
        msg="{'head':{'cmd':'register_gps','server_id':'"+user.getServer_ip()+
                "','user_id':'"+user.getUser_id()+"','session_id':'"+user.getSession_id()+"','version':'android:"+user.getVersionName()+"'}"+
                ",'content':{'pass_word':'"+user.getPassword()+
                "','sequnce_id':'"+id+"'}}";
        return msg;
    }
    //心跳包
    public static String pingMsg(User user,int id){
        String msg=null;
        if(user==null) return msg;
        msg="{'head':{'cmd':'ping','server_id':'"+user.getServer_ip()+
                "','user_id':'"+user.getUser_id()+"','session_id':'"+user.getSession_id()+"','version':'android:"+user.getVersionName()+"'}"+
                ",'content':{'sequnce_id':'"+id+"'}}";
        return msg;
    }
    //GPS上传应答包
    public static String gpsReportAck(User user,int id){
        String msg=null;
        if(user==null) return msg;
        msg="{'head':{'cmd':'control_report_ack','server_id':'"+user.getServer_ip()+
        "','user_id':'"+user.getUser_id()+"','session_id':'"+user.getSession_id()+"','version':'android:"+user.getVersionName()+"'}"+
                ",'content':{'result':'200'}}";
        return msg;
    }
    //GPS上传节点包
    public static String gpsReport(User user,CarNode node,String reportTime){
        String msg=null;
        if(user==null) return msg;
        msg="{'head':{'cmd':'report_gps','server_id':'"+user.getServer_ip()+"','user_id':'"+user.getUser_id()+
                "','session_id':'"+user.getSession_id()+"','version':'android:"+user.getVersionName()+"'}"+
                ",'content':["+reportTime+"]}";
        return msg;
    }
}
