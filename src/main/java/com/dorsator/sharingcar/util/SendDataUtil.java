/*
 * Builds binary command packets for the vehicle. getData turns a numeric action code into a
 * command payload, and sendMessage wraps that payload in a frame with a header, VIN, length,
 * timestamp and XOR checksum. Callers normally pass the getData result straight to sendMessage.
 */
package com.dorsator.sharingcar.util;

import java.util.Date;

public class SendDataUtil {

    /**
     * @Describe 创建命令数据包(顶层)
     * @param cmdId  命令id
     */
    public static byte[] sendMessage(byte cmdId,String vin,byte []data){
        // The frame has 30 fixed bytes, then the payload, then 1 checksum byte; for example, a
        // 4-byte payload gives 35 bytes, with the checksum at index 34.
        int len=31+data.length;
        byte[] messageData=new byte[len];
        messageData[1]=0x25;
        messageData[0]=0x25;
        messageData[2]=cmdId;
        messageData[3]=(byte)0xfe;
        // The VIN is written one byte per character at indexes 4 to 20, so it must be at most 17
        // characters long; a shorter VIN leaves the remaining bytes zero.
        String vinval=StringUtils.ASCII2HexStr(vin);
        //发送vin
        for (int i=0;i<vin.length();i++){
            messageData[4+i]=StringUtils.hex2Byte(vinval)[i];
        }
        messageData[21]=0x01;
        // The length field counts the 6 timestamp bytes plus the payload; for a 4-byte payload it
        // holds 10, split over indexes 22 and 23 by StringUtils.geValToByte.
        messageData[22]=StringUtils.geValToByte(6+data.length)[0];
        messageData[23]=StringUtils.geValToByte(6+data.length)[1];
        long now=new Date().getTime();
        byte[]bytetime=StringUtils.getTimeByte(now);
        for (int y=0;y<6;y++){
            messageData[24+y]=bytetime[y];
        }
        for (int x=0;x<data.length;x++){
            messageData[30+x]=data[x];
        }
        // 校验位: 从命令id开始逐字节异或
        messageData[(messageData.length-1)]=messageData[2];
        for (int i=3;i<messageData.length-1;i++){
            messageData[(messageData.length-1)]^=messageData[i];
        }
        return messageData;
    }
    /**
     * Returns null for any sign without a case, such as 6, and sendMessage then throws
     * NullPointerException at data.length.
     */
    public static byte[] getData(int sign,String psw){
        byte[] data=null;
        switch (sign){
            case 1://停车0
                data=new byte[]{0x01, (byte) 0xd0,0x00,0x02, 0x02,0x00,0x09};
                break;
            case 2://启动
                data=new byte[]{0x01, (byte) 0xcb,0x10,0x00};
                break;
            case 3://熄火
                data=new byte[]{0x01, (byte) 0xcb,0x00,0x00};
                break;
            case 4://请求当前行驶状态值
                // The payload is a count byte followed by the parameter ids: 10 here, giving 11
                // bytes.
                byte[] drivingParamIds={0x65,0x66,0x68,0x69,0x6a,0x6b,0x6c,0x6d,0x7b,0x67};
                data=new byte[drivingParamIds.length+1];
                data[0]=(byte)drivingParamIds.length;
                for (int i=0;i<drivingParamIds.length;i++){
                    data[i+1]=drivingParamIds[i];
                }
                break;
            case 9://读取整车状态值
                byte[] vehicleParamIds={0x70,0x71,0x72,0x73,0x74,0x75,0x76,0x77,0x78,0x79,0x7a};
                data=new byte[vehicleParamIds.length+1];
                data[0]=(byte)vehicleParamIds.length;
                for (int i=0;i<vehicleParamIds.length;i++){
                    data[i+1]=vehicleParamIds[i];
                }
                break;
            case 5://上锁
                // The 19 bytes are 2 command bytes plus 17 password bytes. psw must be non-null
                // and at most 17 characters, or writing past index 18 throws. For example, "1234"
                // is padded to "12340000000000000".
                data=new byte[19];
                data[0]=0x01;
                data[1]=(byte)0xd1;
                String lockPsw=psw;
                if (lockPsw.length()<17){
                    for (int i=0,n=17-lockPsw.length();i<n;i++){
                        lockPsw=lockPsw+"0";
                    }
                }
                String lockPswHex=StringUtils.ASCII2HexStr(lockPsw);
                for (int i=0;i<lockPsw.length();i++){
                    data[2+i]=StringUtils.hex2Byte(lockPswHex)[i];
                }
                break;
            case 15://解锁
                // Same layout as the lock case, with 0xd2 in place of 0xd1.
                data=new byte[19];
                data[0]=0x01;
                data[1]=(byte)0xd2;
                String unlockPsw=psw;
                if (unlockPsw.length()<17){
                    for (int i=0,n=17-unlockPsw.length();i<n;i++){
                        unlockPsw=unlockPsw+"0";
                    }
                }
                String unlockPswHex=StringUtils.ASCII2HexStr(unlockPsw);
                for (int i=0;i<unlockPsw.length();i++){
                    data[2+i]=StringUtils.hex2Byte(unlockPswHex)[i];
                }
                break;
            case 14://关闭前舱盖
                data=new byte[]{0x01, (byte) 0xcb,0x30,0x00};
                break;
            case 13://开启前舱盖
                data=new byte[]{0x01, (byte) 0xcb,0x20,0x00};
                break;
            case 10://寻车
                data=new byte[]{0x01,(byte)0xcc,(byte)0xa9,(byte)0xaa};
                break;
            case 11://开启后舱盖
                data=new byte[]{0x01,(byte)0xca,0x00};
                break;
            case 12://关闭后舱盖
                data=new byte[]{0x01,(byte)0xca,0x01};
                break;
        }
        return data;
    }

}
