/*
 * Holds app-wide SDK state in an Application subclass and routes calls between helper objects
 * (libUniTask sends requests, libVideoPlayer plays media, libHermesProxy runs a local proxy) and
 * the list of PlayViews. InitSDK must run first: it copies HermesProxy.xml out of the assets,
 * starts the proxy, creates the task, media and MD5 objects and fills the port map; ClearSDK tears
 * all of that down. A login (LoginViaIP or LoginViaHermes) stores the credentials and the session
 * ID that LoadDeviceList, LoadIOList and DoPTZ then send with each request. Replies are read
 * either by plain tag search or by SAX content handlers that are handed this instance. Decoder
 * callbacks send video frames to every PlayView but audio only to the current one.
 */
package net.jaldanix.SDK;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.SurfaceView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.conn.util.InetAddressUtils;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SDKInterface extends Application{
    public static final String tag = "SDKInterface";
    
    /**
     * Static, so it is shared by every instance; InitSDK sets it and ClearSDK resets it, which
     * makes a second InitSDK a no-op until ClearSDK has run.
     */
    public static boolean isInit = false; //SDK initialization status

    public int g_nHermesPort;
    public int g_nHermesPort2;

    public libVideoPlayer m_pMedia=null;
    public libUniTask  m_pTask=null;
    public libUniMD5   m_pMD5 = null;
    private String 	   m_szMD5Pwd = "";
    private File  	   m_pLogFile=null;
    /**
     * Empty until ParseLoginResponse sees a successful login; a failed login leaves the previous
     * value in place.
     */
    private String     m_szSession="";   

    /**
     * Raw list; LoadDeviceList clears it before each reload and hands this instance to the content
     * handler that fills it.
     */
    public ArrayList	m_DeviceDetailArray = new ArrayList();		//The device detail info.
    /**
     * Filled by SetPlayView in call order, so a view's position here is the nPlayView index that
     * Play expects.
     */
    public ArrayList	m_PlayViewArray = new ArrayList();		    //The PlayView array for Preview.
    public ArrayList    m_ServerInfoArray = new ArrayList();
    /**
     * Set true by LoginViaIP and false by LoginViaHermes; each new PlayView and every SetDO
     * request receive it.
     */
    public boolean      m_bViaIP = false;
    public String       m_strEncodetype = "UTF-8";
    public int          m_nDeviceSupport=16;
    public FullScreen   m_pFullScreen=null;
    /**
     * DoPTZ reads the device from this view, and stcAudioCB forwards audio only to it.
     */
    public PlayView 	m_pCurrPlayView=null;   					//Current PlayView.
    public CallBackFun  m_pCallBackFun=null;
    private boolean     m_bHermesProxyStart = false;

    public String	   m_szServerIP="";
    public int		   m_nServerPort=8000;
    public libHermesProxy m_pHermesProxy=null;
    private HMLoginThread m_pLoginHermes=null;
    public String          m_InfoSvr_Name="";
    public String          m_InfoSvr_OID   ="";
    public String          m_InfoSvr_Ver   ="";

    public String g_strHermesServer="";
    public String g_strHermesID="";
    public String g_strHermesPwdMD5="";
    public String g_strDeviceName="";
    public String g_strOwnerID="";
    public String g_strStaticPort="0";
    public String g_strProxyListenPort="6011";

    public String m_szUserID="";
    public String m_szUserPwd="";

    public int    m_nFSwidth=0;
    public int    m_nFSheight=0;

    public String          m_strNetworkType="";
    public String          m_strCarrierName="";
    public WifiManager     m_pWifiManager=null;
    private ServerSearch   m_pServerSearch=null;
    
    /**
     * Builds every request string (login, lists, PTZ, DO, broadcast) that is then submitted
     * through m_pTask or the search object.
     */
    private ComposeProtocol m_pCompose = new ComposeProtocol();
    /**
     * LoadIOList clears both lists before the IO request and hands this instance to the handler
     * that fills them.
     */
    public List<DO_entity> do_list = new ArrayList<DO_entity>();
    public List<DI_entity> di_list = new ArrayList<DI_entity>();
    private Timer           m_pTimer = null;
    private TimerTask       m_pTimerTask=null;

    public boolean          m_bFullDecode = true;
    public boolean          m_bSingleViewFullDecode = true;
    public boolean          m_bShowFPS = true;
    public boolean          m_bEnableAudio = true;

    /**
     * Passing this value as the broadcast port to StartSearchServer makes it probe every source
     * port in m_mapPort instead of a single port.
     */
    public int nSrch_ALL=0;
    /**
     * Each pair is (server port, source port); StartSearchServer broadcasts only to the second
     * value.
     */
    public ServerPortInfo oSvrPortInfo_UE  = new ServerPortInfo(  8000,  9300 );
    public ServerPortInfo oSvrPortInfo_HISB= new ServerPortInfo(  8013,  9527 );
    public ServerPortInfo oSvrPortInfo_HWSS= new ServerPortInfo( 8080,  9529 );
    public ServerPortInfo[] arrSvrPortInfo = {oSvrPortInfo_UE, oSvrPortInfo_HISB, oSvrPortInfo_HWSS};

    /**
     * Keyed by the position in the array given to AddMapSvrPort, so InitSDK leaves keys 0, 1 and 2
     * here.
     */
    @SuppressLint("UseSparseArrays")
    public  HashMap<Integer, ServerPortInfo> m_mapPort = new HashMap<Integer, ServerPortInfo>();
    //HermesProxy
    public String m_szHMProxyXML="";
    public String m_szLocalProxyIP="127.0.0.1";
    /**
     * Kept as a string; StartHermesProxy turns it into an int with Integer.parseInt, so a
     * non-numeric value throws NumberFormatException.
     */
    public String m_szLocalProxyPort="6011";

    /**
     * Checked between ports in StartSearchServer's all-ports loop; StartSearchServer resets it to
     * false on every call.
     */
    private boolean   isStopServerSearch=false;

    /**
     * Plain holder for one server port and the source port used to search for that server type.
     */
    public class ServerPortInfo{
        int m_nSvrPort;
        int m_nSrcPort;
        ServerPortInfo( int nSvrPort, int nSrcPort ){
            m_nSvrPort = nSvrPort;
            m_nSrcPort = nSrcPort;
        }
    }

    /**
     * The order matters: HMProxyConfigFile must run before StartHermesProxy because it sets
     * m_szHMProxyXML, which is passed to the proxy, and m_pMD5 must exist before any login.
     */
    public void InitSDK( ){
        if(!isInit) {
            Log.d("Tag", "============InitSDK===============");
            isInit = true;
            HMProxyConfigFile();
            m_pHermesProxy = new libHermesProxy();
            StartHermesProxy(m_szLocalProxyIP, m_szLocalProxyPort);
            Log.d("Tag", "-----------libUniTask----------");
            m_pTask = new libUniTask();
            m_pTask.CreateUniTask(0);
            Log.d("Tag", "----------libVideoPlayer----------");
            m_pMedia = new libVideoPlayer(this);
            m_pMedia.InitSDK();
            m_pMD5 = new libUniMD5();
            AddMapSvrPort(arrSvrPortInfo);
        }
   }

    /**
     * Copies the asset into the external cache directory once; an existing copy is kept, not
     * overwritten, so a changed asset only takes effect after the cached file is removed.
     */
    private void HMProxyConfigFile(){
        String filename = "HermesProxy.xml";
        AssetManager assetManager = getAssets();

        //To list all files
        try {
            assetManager.list("");
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list. "+e.getMessage().toString());
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(filename);
            // The copy goes to the external cache directory, the same directory StartHermesProxy
            // later passes to the proxy.
            File temp = new File(this.getExternalCacheDir(), filename);
            if (!temp.exists()) {
                out = new FileOutputStream(temp);
                copyFile(in, out);
                out.flush();
            }
        } catch(IOException e) {
            Log.e(tag, "Failed to copy asset file: " + filename, e);
        } finally {
            try {
                if (out != null) out.close();
                if (in != null) in.close();
            } catch(IOException e) {
                Log.e(tag, "Failed to close asset file: " + filename, e);
            }
        }


        //xml path
        m_szHMProxyXML = this.getExternalCacheDir().toString()+"/HermesProxyLog"+"/";
        Log.e(tag, "HermesProxy File PATH : "+m_szHMProxyXML);
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; the caller owns and closes both streams.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }
    
    /**
     * Releases the task and media objects, then the play views, then stops the proxy with a
     * bounded wait, and finally clears the flags so InitSDK and StartHermesProxy can run again.
     */
    public void ClearSDK( ){
        Log.d("Tag", "***********ClearSDK**********");

        if( m_pTask != null ){
            m_pTask.Release();
            m_pTask=null;
        }
     
        if( m_pMedia != null ){
        	m_pMedia.SDKCleanup();
        	m_pMedia=null;
        }
        
        // The index never advances: with i = 0 the loop releases element 0, remove(i--) drops it
        // and sets i to -1, and i++ brings it back to 0, so each pass takes the head until the
        // list is empty.
        for( int i=0; m_PlayViewArray.size() > 0; i++ ){
        	PlayView p=(PlayView)m_PlayViewArray.get(i);
    	    if( p!=null ){
    	    	p.Release();
    	    }
    		m_PlayViewArray.remove(i--);
        }
        m_PlayViewArray.clear();
        m_DeviceDetailArray.clear();
        if(m_pLoginHermes !=null){
            m_pLoginHermes = null;
        }

        if(m_pHermesProxy != null){
            Log.d("Tag", "***********HMProxy StopServer**********");
            // StopServer runs on its own thread so that the caller waits for it only for a limited
            // time.
            Thread StopHDDS = new Thread(new Runnable() {

                @Override
                public void run() {
                    try{
                        m_pHermesProxy.StopServer();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                
                }
                
            });
            StopHDDS.start();
            // k counts completed one-second sleeps; an interrupted sleep takes the count back
            // down. After two full seconds the loop gives up and logs, and the stop thread is left
            // running on its own.
            int k=0;
            while( StopHDDS.isAlive() ){
                try{
                    Thread.sleep(1000);
                    k++;
                }catch(InterruptedException e){
                    k--;
                    e.printStackTrace();
                }
                if(k==2){
                    Log.d(tag, "Stop HermesDDS Failed.");
                    break;
                }
            }
            // Cleared whether or not StopServer finished, so a later StartHermesProxy creates a
            // fresh proxy object.
            m_pHermesProxy=null;
        }
        m_bHermesProxyStart=false;
        isInit = false;
    }
    
    /**
     * Returns the input unchanged when m_pTask is null, that is, before InitSDK or after ClearSDK.
     */
    public String EncodeMD5( String szPwd ){
   	 
      	 if( m_pTask != null ){
           	 szPwd = m_pTask.EncodeMD5(szPwd);
         }
       	 
       	 return szPwd;
    }
    
    public void SetCallBack(CallBackFun p){
    	m_pCallBackFun = p;
    }
     
    /**
     * Stores server and credentials, hashes the password with m_pMD5 (so InitSDK must have run),
     * and submits the login synchronously on the calling thread. Returns 0 when the reply's LOGIN
     * value is OK, otherwise -1.
     */
    public int LoginViaIP( String szServerIP, int nServerPort, String szUserID, String szUserPwd  ){
          Log.e(tag, "-------------LoginVia IP-------------");
        m_bViaIP = true;
        m_szServerIP = szServerIP;
        m_nServerPort = nServerPort;
        m_szUserID = szUserID;
        m_szUserPwd = szUserPwd;
        
        String szMD5pwd = m_pMD5.EncodeMD5( m_szUserPwd );
      	 
      	String szLogin = m_pCompose.Login(m_szUserID, szMD5pwd);
      	                      
        Log.i(tag, m_szServerIP+"\n"+m_nServerPort);
      	String szRetMsg = m_pTask.Submit( szServerIP, szLogin, nServerPort);
        Log.i(tag, szRetMsg);
      	return ParseLoginResponse( szRetMsg );
    }
    /**
     * Guarded by m_bHermesProxyStart: when the proxy is already running it returns 0 without
     * touching it, so callers read that as success even if they asked for a different port.
     */
    public int StartHermesProxy(String szLocalIP, String szListenPort){
        int nRet=0;
        Log.i(tag, "m_bHermesProxyStart = " + m_bHermesProxyStart);
        if(!m_bHermesProxyStart) {

            // ClearSDK sets the proxy to null, so a restart after teardown needs a new object
            // here.
            if (m_pHermesProxy == null) {
                m_pHermesProxy = new libHermesProxy();
                Log.i(tag, "m_pHermesProxy is null.");
            }

            //setting Log directory
            m_pHermesProxy.CreateLogFolder(this.getExternalCacheDir().toString());

            int nListenPort = Integer.parseInt(szListenPort);
            nRet = m_pHermesProxy.startHermesProxy(this.getExternalCacheDir().toString() + "/", m_szHMProxyXML, szLocalIP, nListenPort);
            // Any non-zero result from the proxy leaves the flag false, so the next call tries
            // again.
            if (nRet == 0) {
                m_bHermesProxyStart=true;
            }else{
                m_bHermesProxyStart=false;
            }
        }
        return nRet;
    }

    /**
     * Starts or reuses the local proxy on szLocalProxyPort, waits two seconds, then sends the
     * login through SubmitHermes with the Hermes credentials. Returns -1 if the proxy fails to
     * start or the media object does not exist, else the result of ParseLoginResponse.
     */
    public int LoginViaHermes(
            String szTag,
            String szHermesID,
            String szHermesPwd,
            String szOwnerID,
            String szDeviceName,
            String szUserID,
            String szUserPwd,
            String szLocalProxyPort){
        int nError = -1;

        Log.e(tag, "-------------LoginVia HERMES-------------");
        if( StartHermesProxy(m_szLocalProxyIP, szLocalProxyPort)== 0 ){
            try{
                // The two-second pause runs on the calling thread before the first request goes to
                // the proxy, so this method blocks for at least that long.
                Thread.sleep(2000, 0);
            }catch(InterruptedException e){
                e.printStackTrace();
            }

            m_bViaIP = false;
            if( m_pMedia == null ){
                return nError;
            }

            g_strHermesID = szHermesID;
            g_strDeviceName  =szDeviceName;
            g_strOwnerID     =szOwnerID;
            g_strStaticPort = "0";
            // Only the MD5 of the Hermes password is kept in the field; the plain value is not
            // stored.
            g_strHermesPwdMD5 = m_pMD5.EncodeMD5( szHermesPwd );

            m_szUserID = szUserID;
            m_szUserPwd = szUserPwd;

            String szMD5pwd = m_pMD5.EncodeMD5( m_szUserPwd );

            String szLogin = m_pCompose.Login(m_szUserID, szMD5pwd);

            Log.i(tag, g_strHermesID+"\n"+g_strDeviceName+"\n"+g_strOwnerID);

            // The server argument is the literal "HERMES" and the port 0; the real routing data
            // are the Hermes ID, password hash, owner, device name and local proxy port.
            String szRetMsg = m_pTask.SubmitHermes( "HERMES", szLogin, 0, g_strHermesID, g_strHermesPwdMD5, g_strOwnerID, g_strDeviceName, szLocalProxyPort);

            Log.i(tag, szRetMsg);
            nError = ParseLoginResponse(szRetMsg);
        }

        return nError;
    }

    
    /**
     * Returns an empty string until a login has succeeded.
     */
    public String GetSessionID(){
    	return m_szSession;
    }
    
    /**
     * Runs synchronously: the array is cleared first, so if the request or parse fails the device
     * list stays empty.
     */
    public void LoadDeviceList(){
    	m_DeviceDetailArray.clear();
   	 
    	String szMD5pwd = m_pMD5.EncodeMD5( m_szUserPwd );
    	
        String szMsg = m_pCompose.LoadDeviceList(m_szUserID, szMD5pwd, m_szSession);
        Log.i(tag, "Input: "+szMsg.length());
        
        DeviceDetailContentHandler contentHandler = new DeviceDetailContentHandler(); 
	    contentHandler.SetParam(this);
	    SubmitMessagesHandler(szMsg, contentHandler);
    }
    
    public void LoadIOList(){
   	 do_list.clear();
   	 di_list.clear();
   	 
   	 String szMD5pwd = m_pMD5.EncodeMD5( m_szUserPwd );
   	 
   	 String szMsg = m_pCompose.LoadIOList(m_szUserID, szMD5pwd, m_szSession);
        Log.i(tag, "LoadIOList input: "+szMsg.length());
        IOInfoContentHandler contentHandler = new IOInfoContentHandler();
        contentHandler.SetParam(this);
        SubmitMessagesHandler(szMsg, contentHandler);
   }
       
    /**
     * Every call adds a new view, even for a surface that is already registered; views are only
     * removed by ClearSDK.
     */
    public void SetPlayView( SurfaceView pVideoSurface ){
    	 PlayView pPlayView = new PlayView(this);
    	 pPlayView.Init(pVideoSurface, m_bViaIP);
    	 m_PlayViewArray.add( pPlayView );
    }
    
    /**
     * Matches by surface reference, not equality; returns 0 after focusing the first match, or -1
     * if no view uses that surface.
     */
    public int FocesView( SurfaceView pVideoSurface ){
   	    int nRes=-1;
    	for( int i=0; i<m_PlayViewArray.size(); i++ ){
    		PlayView p = (PlayView)m_PlayViewArray.get(i);
    		if( p == null )continue;
    		SurfaceView pv = p.m_pSurface;
    		if( pv == pVideoSurface ){
                p.DoFoces();
                nRes=0;
                break;
    		}
    	}
    	return nRes;
    }
       
    /**
     * The FullScreen object is created once and reused; SetMultiViewMode and SetSingleViewMode
     * call it directly, so this must have run before them.
     */
    public void SetFullSurfaceView( SurfaceView pVideoSurface ){
		if( m_pFullScreen == null ){
			m_pFullScreen = new FullScreen(this);
		}
		m_pFullScreen.Init(pVideoSurface);
    }
    
    /**
     * nPlayView is an index into m_PlayViewArray, so a value outside 0..size-1 makes ArrayList.get
     * throw IndexOutOfBoundsException.
     */
    public void Play( int nChannel, int nPlayView ){
    	if( m_DeviceDetailArray.size() < 0 || m_PlayViewArray.size() <= 0 ){
    		Log.i("SDKInterface", "m_DeviceDetailArray.size() = "+ m_DeviceDetailArray.size());
    		Log.i("SDKInterface", "m_PlayViewArray.size() = "+ m_PlayViewArray.size());
    		Log.i("SDKInterface", "Play return 1");
    		return;
    	}
    	
    	PlayView pPlayView=(PlayView)m_PlayViewArray.get(nPlayView);
    	if( pPlayView == null  ){
    		Log.i("SDKInterface", "Play return 2");
    		return;
    	}
    	
    	pPlayView.Play(nChannel);
    }
    
    /**
     * The stored flag is also applied again by SetMultiViewMode; views in full screen are skipped
     * and keep the single-view setting.
     */
    public void SetMultiViewDecodeStatus(boolean bStatus){
    	m_bFullDecode = bStatus;
    	for( int i=0; i<m_PlayViewArray.size(); i++ ){
    		PlayView p = (PlayView)m_PlayViewArray.get(i);
    		if( p == null )continue;
    		if( p.m_bFullScreen )
    			continue;
    		p.SetFullDecode(bStatus);
    	}	
    }
    
    /**
     * Mirror of SetMultiViewDecodeStatus: only the view currently in full screen receives the new
     * setting.
     */
    public void SetSingleViewDecodeStatus(boolean bStatus){
    	m_bSingleViewFullDecode = bStatus;
    	for( int i=0; i<m_PlayViewArray.size(); i++ ){
    		PlayView p = (PlayView)m_PlayViewArray.get(i);
    		if( p == null )continue;
    		if( !p.m_bFullScreen )
    			continue;
    		p.SetFullDecode(bStatus);
    	}
    }
    
    /**
     * Hides the full-screen view, then resumes every play view, takes them out of full-screen
     * state and restores the multi-view decode setting.
     */
    public void SetMultiViewMode(){
    	Log.d("SDKInterface", "SetMultiViewMode");
    	m_pFullScreen.SetVisible(false);
	    for( int i=0; i<m_PlayViewArray.size(); i++ ){
    		PlayView p = (PlayView)m_PlayViewArray.get(i);
    		if( p == null )continue;
    		p.ResumeVideo();
    		p.m_bFullScreen = false;
    		p.SetFullDecode(m_bFullDecode);
    		p.SetVisible(true);
		}
    }
	
    /**
     * Hides all views and pauses every one except the view drawing to pVideoSurface, which becomes
     * FullScreen's source. Returns -1 when no view matches, yet FullScreen is still made visible.
     */
    public int SetSingleViewMode( SurfaceView pVideoSurface ){
    	int nRes = -1;
   	Log.d("SDKInterface", "SetSingleViewMode");
    	for( int i=0; i<m_PlayViewArray.size(); i++ ){
    		PlayView p = (PlayView)m_PlayViewArray.get(i);
    		if( p == null )continue;
    		p.SetVisible(false);
    		if( p.m_pSurface != pVideoSurface ){
    			p.PauseVideo();
    		}else{
    			p.ResumeVideo();
    			m_pFullScreen.SetSourcePlayView(p);
    			p.m_bFullScreen = true;
    			p.SetFullDecode(m_bSingleViewFullDecode);
    			nRes=0;
    		}
    	}
        m_pFullScreen.SetVisible(true);
    	return nRes;
    }

    /**
     * Only stores the flag; nothing here reads it back.
     */
    public void IsShowFPS(boolean bStatus){
    	m_bShowFPS = bStatus;
    }
    
    public void EnableAudio(boolean bAudio ){
    	m_bEnableAudio = bAudio;
    }
    
    /**
     * Uses the device of the current play view and returns quietly when that view has none; the
     * reply is only logged.
     */
    public void  DoPTZ( String strDegree, String strCmd ){
    	DeviceDetailInfo pDevice = m_pCurrPlayView.m_pCurrDevice;
    	if( pDevice == null ) return;
    	
    	String szMD5pwd = m_pMD5.EncodeMD5( m_szUserPwd );
    	String szMsg = m_pCompose.DoPTZ(m_szUserID, szMD5pwd, m_szSession, pDevice, strDegree, strCmd);
    	Log.i(tag, "DoPTZ Input: "+szMsg.length());

    	String szRet = m_pTask.SubmitRequest2(szMsg);
    	Log.i(tag, "DoPTZ Return: "+szRet);
    }

    public void SetDO( DO_entity entity, boolean v_bOn ){

        // Unlike the list and PTZ requests, the composer gets the stored password as it is, no
        // session ID and the m_bViaIP flag.
        String szMsg = m_pCompose.SetDO( this.m_szUserID, this.m_szUserPwd, v_bOn, this.m_bViaIP, entity);
        Log.i(tag, "SetDO Input: "+szMsg.length());
        String szRet = m_pTask.SubmitRequest2(szMsg);
        Log.i(tag, "SetDO Return: "+szRet);
    }


    /**
     * Collects up to two distinct local IPv4 addresses, broadcasts the search message from each
     * one to either every source port in m_mapPort or the single given port, concatenates all raw
     * replies and parses them once at the end. With one address and the three default entries,
     * three UDP searches run before parsing.
     */
    public void StartSearchServer( int nBroadPort ){
        try {
            isStopServerSearch=false;
            String szRet="";
            ServerInfoContentHandler contentHandler = new ServerInfoContentHandler();
            contentHandler.SetParam(this);

            // collect the local host addresses to search from
            ArrayList<String> arrIP = new ArrayList<String>();
            String szWifiIP = GetWifiIP();
            // compareTo returning non-zero means the string differs, so only non-empty, non-zero
            // addresses are kept.
            if( szWifiIP.compareTo("") != 0 &&
                    szWifiIP.compareTo("0.0.0.0") != 0 ){
                arrIP.add( szWifiIP );
            }
            String szEthernetIP = GetEthenetIP();
            if(     szEthernetIP.compareTo("") != 0 &&
                    szEthernetIP.compareTo("0.0.0.0") != 0 &&
                    !szEthernetIP.equalsIgnoreCase(szWifiIP)  ){
                arrIP.add( szEthernetIP );
            }
            for(int index=0; index<arrIP.size(); ++index ) {
                String szIP = arrIP.get(index);
                Log.e(tag, "----HOST IP: " + szIP);
                // initial socket
                if (m_pServerSearch == null) {
                    m_pServerSearch = new ServerSearch();
                    m_pServerSearch.InitServerSearch(this);

                }
                String szBroadMsg = m_pCompose.BroadcastMSG();
                if( nBroadPort == nSrch_ALL ){
                    Set<Map.Entry<Integer, ServerPortInfo>> set = m_mapPort.entrySet();
                    Iterator<Map.Entry<Integer, ServerPortInfo>> i = set.iterator();
                    // The stop flag is only checked between ports, so a search already running on
                    // one port is ended by stopSearching, not by this loop.
                    while (i.hasNext() && !isStopServerSearch) {
                        Map.Entry<Integer, ServerPortInfo> item = i.next();

                        ServerPortInfo portInfo = item.getValue();
                        szRet += m_pServerSearch.UDP_ServerSearch(m_pWifiManager, szIP, portInfo.m_nSrcPort, szBroadMsg);
                    }
                }else {
                    szRet += m_pServerSearch.UDP_ServerSearch(m_pWifiManager, szIP, nBroadPort, szBroadMsg);
                }
            }
            m_pServerSearch.ParseSrcResult( contentHandler, szRet );
        } catch (Exception e) {
            // Any failure, including one from parsing, is appended to the log file and to logcat
            // instead of reaching the caller.
            appendLog( e.getMessage() );
            Log.e("SearchServer", "Discovery thread, error="+e.getMessage());
        }
    }

    /**
     * Does nothing if no search has ever created m_pServerSearch.
     */
    public void StopSearchServer(){
        if( m_pServerSearch!=null ){
            isStopServerSearch = true;
            m_pServerSearch.stopSearching();
        }
    }
    
    /**
     * Opens, appends one line and closes the file on every call, so each entry is written out
     * immediately; the date prefix uses the default locale's date-time format.
     */
    public void appendLog(String text) {
        if( m_pLogFile == null ){
       	 m_pLogFile = new File("sdcard/eLookViewerLog.file");
       }
        String szCurrentDate = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime() );
       String szLog = "["+szCurrentDate+"] " + text;
       
       // createNewFile failures are only printed; the FileWriter below then reports its own
       // IOException.
       if (!m_pLogFile.exists()){
           try{
               m_pLogFile.createNewFile();
           }
           catch (IOException e){
               e.printStackTrace();
           }
       }
       try{
           BufferedWriter buf = new BufferedWriter(new FileWriter(m_pLogFile, true));
           buf.append(szLog);
           buf.newLine();
           buf.close();
       }
       catch (IOException e){
           e.printStackTrace();
       }
   }
    
    /**
     * Reads the active network: Wi-Fi and Ethernet get carrier "na", any other connected type is
     * reported as "3G" with the telephony operator name, and no active connection sets both to
     * "na".
     */
    public void checkNetwork() {

        ConnectivityManager cm = (ConnectivityManager) 
        getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = cm.getActiveNetworkInfo();

        if( info!= null && info.isConnected() ){

        	if (info.getType() == ConnectivityManager.TYPE_WIFI) {
        	    m_strNetworkType = "WiFi";
        		m_strCarrierName = "na";
        		Log.i("SDKInterface", "ConnectivityManager.TYPE_WIFI");
        	} else if( info.getType() == ConnectivityManager.TYPE_ETHERNET ){
        		m_strNetworkType = "ETHERNET";
        		m_strCarrierName = "na";
        		Log.i("SDKInterface", "ConnectivityManager.TYPE_ETHERNET");
            } else {
        		m_strNetworkType = "3G";
        		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        		m_strCarrierName = manager.getNetworkOperatorName();
        		Log.i("SDKInterface", "ConnectivityManager.3G");
        	}
        } else{
        	m_strNetworkType = "na";
        	m_strCarrierName = "na";
        }
    }
    
    /**
     * Removes duplicate IP and Port pairs, keeping the last copy of each: for [A, B, A2] where A2
     * equals A, entry 0 finds a match at index 2 and is dropped, giving [B, A2]. The work is
     * quadratic in the list size.
     */
    public void FilterServerInfoArray(){
    	// The loop reads from a shallow copy because m_ServerInfoArray itself is cleared and
    	// rebuilt.
    	ArrayList      newServerInfoArray = (ArrayList)m_ServerInfoArray.clone();
 	
    	int nSize = newServerInfoArray.size();
    	m_ServerInfoArray.clear();
    	for( int i=0; i< nSize; i++ ) {
    		boolean sNew=true;
    		String currIP = ((ServerInfo)newServerInfoArray.get(i)).IP;
    		String currPort = ((ServerInfo)newServerInfoArray.get(i)).Port;
    		for( int n=i+1; n< nSize; n++ ){
    			  String szIP 	 = ((ServerInfo)newServerInfoArray.get(n)).IP;
    			  String szPort  = ((ServerInfo)newServerInfoArray.get(n)).Port;
    			  if( currIP.equals(szIP) && currPort.equals(szPort) ){
    				  sNew=false;
    				  break;
    			  }   	
    		}
    	    //append new object to array.
    		if( sNew ){
	   	        m_ServerInfoArray.add(newServerInfoArray.get(i));
    		}
    	    	
    	}
    	
    }

    /**
     * Every frame is passed to every registered view along with nInstance; no matching against the
     * view's instance happens here.
     */
    public void stcVideoCB( int nInstance, byte[] frame, int size, int w, int h ){
    	for( int i=0; i<m_PlayViewArray.size(); i++ ){
    		PlayView pPlayView = (PlayView)m_PlayViewArray.get(i);
    		if( pPlayView == null )continue;
    		pPlayView.OnVideoDecode(nInstance, frame, size, w, h);
    	}
    	
    }

    /**
     * Audio goes only to the current play view and only when its instance number matches the
     * callback's.
     */
    public void stcAudioCB( int nInstance, byte[] bBuffer, int size, int nBitRate, int nBitPerSample, int nSampleRate ){
    	if( m_pCurrPlayView != null && m_pCurrPlayView.m_nInstance == nInstance ){
     		m_pCurrPlayView.OnAudioDecode(nInstance, bBuffer, size, nBitRate, nBitPerSample, nSampleRate);
    	}
    }

    public void stcItemCB( int nSDKInstance, int nItem ){
    	
    }
    
    /**
     * Calls each view's FPS check once; the caller decides how often this runs.
     */
    public void CheckFPS(){
    	for( int i=0; i<m_PlayViewArray.size(); i++ ){
    		PlayView p = (PlayView)m_PlayViewArray.get(i);
    		if( p == null )continue;
    		p.OnTimeCheckFPS();
    	}
    }

    public void ClearMapPort(){
        m_mapPort.clear();
    }


    /**
     * Replaces the whole map; entries are keyed by their array index, so the keys run from 0 to
     * length-1.
     */
    public void  AddMapSvrPort( ServerPortInfo[] arrPortInfo ){
        ClearMapPort();
        for( int i=0; i<arrPortInfo.length; i++ ) {
            m_mapPort.put(i, arrPortInfo[i]);
        }
    }

    
 //=====================================Parse XML==============================   
	private void SubmitMessagesHandler( String szMsg, Object contentHandler ){
		 // Sends the request synchronously and parses the reply with the given handler, which must
		 // implement ContentHandler or the cast throws ClassCastException. Parse errors are only
		 // printed, so the handler keeps whatever it had filled before the error.
		 String szRet = m_pTask.SubmitRequest2(szMsg);
	    	
			Log.i(tag, "Return : "+Integer.toString(szRet.length()));
		    //XML parsing
		    try {
		    	SAXParserFactory factory = SAXParserFactory.newInstance();
		    	factory.setNamespaceAware(false);
		        factory.setValidating(false);
		 		SAXParser parser = factory.newSAXParser();
		 		XMLReader reader = parser.getXMLReader();
		 		reader.setContentHandler( (ContentHandler)contentHandler );
		 		// never resolve external entities
		 		reader.setEntityResolver(new EntityResolver() {
		 			@Override
		 			public InputSource resolveEntity(String publicId, String systemId) {
		 				// An empty input source is returned for every external entity, so DOCTYPE
		 				// references add no content.
		 				return new InputSource(new StringReader(""));
		 			}
		 		});
                Log.i(tag, "Output: "+szRet);
	            
	            InputSource inputSource = new InputSource(new StringReader(szRet));
	            reader.parse(inputSource);
            
	        } catch (IOException e) {
	            System.out.println("IOException: " + e.getMessage());
	        } catch (SAXException e) {
	            System.out.println("SAXException: " + e.getMessage());
	        } catch (ParserConfigurationException e) {
	            System.out.println("ParserConfigurationException: " + e.getMessage());
	        }
    }
    
    /**
     * The LOGIN value is compared case-insensitively with OK; on success the session ID and the
     * server's ProductName, ProductOID and Version are stored and 0 is returned, otherwise -1 and
     * the fields keep their old values.
     */
    private int ParseLoginResponse( String szResponse ){
     	Log.i(tag, "***ParseLoginResponse*** "+szResponse);
     	int nError = -1;
     	String szLoginState = getXMLValueByTag(szResponse, "LOGIN");
     	if( szLoginState.toUpperCase().compareTo("OK") == 0 ){
     		m_szSession = getXMLValueByTag( szResponse, "SessionID");
            m_InfoSvr_Name = getXMLValueByTag( szResponse, "ProductName");
            m_InfoSvr_OID  = getXMLValueByTag( szResponse, "ProductOID");
            m_InfoSvr_Ver  = getXMLValueByTag( szResponse, "Version");
		    nError = 0;
    	 }
      	 return nError;
    }
    
    /**
     * Takes the text between the first start tag and the first end tag with this name and returns
     * "" when either is missing. For "<A><LOGIN>OK</LOGIN></A>" and LOGIN: nPos is 3, nLen is 7,
     * nPos2 is 12, so substring(10, 12) gives "OK".
     */
    private String getXMLValueByTag( String szXML, String szTagName ){
    	String szRet = "";
    	String szStarttag = "<"+szTagName+">";  
	    String szEndtag = "</"+szTagName+">";
	    int nLen = szStarttag.length();
	    int nPos = szXML.indexOf(szStarttag);
	    if( nPos > 0  ){
	        int nPos2 = szXML.indexOf(szEndtag);
	        if( nPos2 > 0 ){
	        	szRet = szXML.substring(nPos+nLen, nPos2);
	    	}
	    }
	    return szRet;
    }

    /**
     * Ports outside 1..65535 throw IllegalArgumentException; otherwise true only when both a TCP
     * server socket and a UDP socket can bind to the port, and both sockets are closed before
     * returning.
     */
    private boolean isPortAvailable( int port) {
        boolean bAnswer = false;
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("Invalid start port: " + port);
        }
        ServerSocket ss = null;
        DatagramSocket ds = null;
        try {
            ss = new ServerSocket(port);
            ss.setReuseAddress(true);
            ds = new DatagramSocket(port);
            ds.setReuseAddress(true);
            bAnswer = true;
        } catch (IOException e) {
        } finally {
            if (ds != null) {
                ds.close();
            }
            if (ss != null) {
                try {
                    ss.close();
                } catch (IOException e) {
                    // should not be thrown
                }
            }
        }
        return bAnswer;
            }

    private String getLocalIpV4Address() {
        try {
            ArrayList<NetworkInterface> nilist = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface ni : nilist)
            {
                ArrayList<InetAddress> ialist = Collections.list(ni.getInetAddresses());
                for (InetAddress address : ialist){
                    if (!address.isLoopbackAddress())
                    {
                        String ipv4 = address.getHostAddress();
                        if ( InetAddressUtils.isIPv4Address( ipv4 ) )
                        {
                            return ipv4;
                        }
                    }
                }
            }
        } catch ( SocketException ex ) {
            Log.i(tag, "getLocalIpV4Address "+ ex.toString() );
        }
        return "0.0.0.0";
    }
    InetAddress getBroadcastAddress() throws IOException {
        DhcpInfo dhcp = m_pWifiManager.getDhcpInfo();

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }
    //Check Wifi IP address
    private String GetWifiIP(){
        // The WifiManager is fetched once and kept, and StartSearchServer passes it to each UDP
        // search.
        if( m_pWifiManager == null ){
            m_pWifiManager =  (WifiManager) getSystemService(WIFI_SERVICE);
        }
        WifiInfo mwifiInfo = m_pWifiManager.getConnectionInfo();
        int nIPAddress = mwifiInfo.getIpAddress();
        String szIP = String.format("%d.%d.%d.%d",
                (nIPAddress & 0xff),
                (nIPAddress >> 8 & 0xff), (nIPAddress >> 16 & 0xff),
                (nIPAddress >> 24 & 0xff));
        // Without a Wi-Fi address the result falls back to the first non-loopback IPv4 address of
        // any interface.
        if( szIP.compareTo( "0.0.0.0" ) == 0 ){
            szIP = getLocalIpV4Address();
        }
        return szIP;
    }
    //Check Ethernet IP address
    private String GetEthenetIP(){
        // Returned only when interface enumeration throws; "" means no non-loopback IPv4 address
        // was found.
        String s = "ERROR Obtaining IP";

        if( m_pWifiManager == null ){
            m_pWifiManager =  (WifiManager) getSystemService(WIFI_SERVICE);
        }

        try {
            // Any interface qualifies, not only Ethernet, so this can return the same address as
            // GetWifiIP.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (InetAddressUtils.isIPv4Address(inetAddress.getHostAddress()))
                            return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            return s;
        }
        return "";
    }
}
