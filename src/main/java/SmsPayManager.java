/*
 * Manages a one-time unlock purchase through an SMS pay screen and keeps the unlocked flag in the
 * record store "dl_bxcq". setup stores the MIDlet, the screen to return to and the game canvas,
 * then loads the saved flag. requestPay records the item in payState and shows the pay screen.
 * onPayResult takes the result, and a successful id-1 payment sets and saves the flag.
 * drawServiceInfo wraps developer and support text and scrolls it upward a little on each call.
 */
import com.dorrevik.j2me.smspack.views.SMSPayCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class SmsPayManager {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static SmsPayManager instance;
    private SMSPayCanvas payCanvas;
    private MIDlet midlet;
    private Displayable returnScreen;
    private GameCanvas gameCanvas;
    /**
     * Id of the pending purchase; onPayResult acts only when it is 1 and resets it to 0 either
     * way.
     */
    public byte payState;
    public static boolean enabled=true;
    private boolean unlocked = false;
    private String channelCode="YOUR_CHANNEL_ID";
    private String appCode="YOUR_APP_ID";
    private String operatorCode="00";
    private String feeCode="000";
    private String serviceNumber="0000-12345678";
    
    /**
     * Text area as x, y, width, height; textScrollY starts at its top edge, y 45.
     */
    private int[] textBounds={18,45,210,160};
    private int textScrollY=textBounds[1];

    public static SmsPayManager getInstance() {
        if(instance == null)
              instance = new SmsPayManager();        
        return instance;
    }
    
    /**
     * GameCanvas calls this in its constructor, which supplies the midlet and return screen that
     * showPayCanvas later passes on.
     */
    public void setup(MIDlet midlet, Displayable returnScreen, GameCanvas gameCanvas){
        this.midlet = midlet;
        this.returnScreen = returnScreen;
        this.gameCanvas = gameCanvas;
        loadUnlockState();
    }
    
    //显示计费界面
    private void showPayCanvas(int appFee, String msg1, String msg2) {
        payCanvas = new SMSPayCanvas(midlet, returnScreen, appCode, channelCode ,operatorCode ,feeCode, appFee, msg1, msg2,serviceNumber);
        payCanvas.setPayedCallback(new PaymentResultHandler());
        Display.getDisplay(midlet).setCurrent(payCanvas);
    }
    
    /**
     * A failed payment, or a payState other than 1, leaves unlocked unchanged.
     */
    public void onPayResult(boolean bool){
        //扣费状态回调
                    System.out.println("扣费状态"+bool);
        switch(payState){
            case 1:
                if (bool) {
                    unlocked = true;
                    saveUnlockState();
                }
                break;            
        }
        payState=0;
    }
    
    /**
     *请求计费
     * @param id 充值项目类型
     */
    public boolean requestPay(byte id){
        // Returns true only when already unlocked; a started payment returns false because its
        // result is not known yet.
        if(unlocked) return true;
        payState = id;
        boolean realPay=false;
        // Only id 1 opens the pay screen, with fee 12; other ids just set payState.
        switch(id){
            case 1:
                showPayCanvas(12, "永久激活游戏。", "体验正版，永久激活游戏。");
                break;
        }
        return realPay;
    }
    
    //保存存档
    public void saveUnlockState(){
        try{  
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(unlocked);
            // Opening with create first ensures the store exists, so the delete does not fail on
            // the first save; the recreated store then holds only the one flag record.
            RecordStore.openRecordStore("dl_bxcq", true).closeRecordStore();
            RecordStore.deleteRecordStore("dl_bxcq");
            RecordStore rms=RecordStore.openRecordStore("dl_bxcq", true);
            byte[] buffer = baos.toByteArray();
            rms.addRecord(buffer, 0, buffer.length);
            rms.closeRecordStore(); 
            baos.close();
            dos.close();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
   
    //读取存档
    public void loadUnlockState(){
            try {
                RecordStore rms=RecordStore.openRecordStore("dl_bxcq", true);
                // An empty store, as before the first save, keeps unlocked false.
                if(rms.getNumRecords()<=0){
                    rms.closeRecordStore();
                    return;
                }
                // Record 1 is the single record saveUnlockState adds to its freshly created store.
                byte[] buffer = rms.getRecord(1);               
                ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                DataInputStream dis = new DataInputStream(bais);
                unlocked=dis.readBoolean();
                dis.close();  
                dis = null;  
                bais = null;                
                buffer = null;
                rms.closeRecordStore();  
                rms=null;
            } catch (Exception e) {
                e.printStackTrace();
            }    
    }
    
    //开发商与客服信息渲染(滚动显示)
    public void drawServiceInfo(Graphics g){
        String[] text={"游戏开发商:","示例游戏工作室","客服电话:","００００－１２３４５６７８","客服邮箱:","ｅｍａｉｌ：ｓｕｐｐｏｒｔ＠ｍａｉｌ．ｅｘａｍｐｌｅ"};        
        // strw is how many CJK glyph widths fit across; a width of 210 with a 12-pixel glyph gives
        // 17 characters per line.
        int start = 0, count = 0, strw = textBounds[2] / g.getFont().stringWidth("我");
        g.setClip(textBounds[0], textBounds[1], textBounds[2], textBounds[3]);        
        for (int i = 0; i < text.length; i++) {
            // Lines are rounded up, so a 20-character string at 17 per line takes 2 lines, the
            // second holding 3 characters.
            count = text[i].length() / strw + (text[i].length() % strw == 0 ? 0 : 1);
            for (int j = 0; j < count - 1; j++) {
                g.drawSubstring(text[i], j * strw, strw, textBounds[0], textScrollY+(start+ j) * (g.getFont().getHeight()+1), 0);
            }
            g.drawSubstring(text[i], (count - 1) * strw, text[i].length() - (count - 1) * strw, textBounds[0], textScrollY+(start + count - 1) * (g.getFont().getHeight()+1), 0);
            start += count;
        }
        // When the lines overflow the 160-pixel height, the text moves up 3 pixels per call and
        // restarts at the top once past -160.
        if(start*(g.getFont().getHeight()+1)>textBounds[3]){
            textScrollY-=3;
            if(textScrollY<=-textBounds[3])
                textScrollY=textBounds[1];
        }else{
            textScrollY=textBounds[1];
        }
    }
}
