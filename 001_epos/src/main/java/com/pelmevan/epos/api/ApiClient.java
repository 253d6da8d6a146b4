/*
 * Builds payment, capture/refund, query and CupRequest calls from one shared field map, sends each
 * as a URL-encoded HTTP POST over an SSL socket, and reads the reply back into the same map.
 * Callers fill fields through the setters, then call post, query or postCup. Each of these builds
 * its form body, signs the current map with a SHA-256 digest keyed by securityId, and hands it to
 * send. send validates the fields for the chosen action, opens the socket, writes a hand-built
 * HTTP request and reads until a closing xmlroot or html tag arrives. It then either stores the
 * HTML page under html, or clears the map and refills it from the XML attributes, and results
 * reach the caller as an int code and through the getters.
 */
package com.pelmevan.epos.api;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

// 交易 API 用戶端：組成請求、以 SSL 送出 HTTP POST 並解析回應內容
public class ApiClient {
	//================ Field Variables  ===============
	private Map params = new HashMap();
	private String host      = "";   //API Host Domain Name 
	private String baseUrl   = ""; //API Service Url Path Name    
	/**
	 * Field initializers run in declaration order, so these three paths are joined once from
	 * baseUrl's value at construction; assigning baseUrl later would not change them.
	 */
	private String apiUrl    = baseUrl + "/APIRequest";              //post 與 query 使用
	private String captureRefundUrl = baseUrl + "/CaptureRefundRequest";  //transCode 非 00,01,90 時使用
	private String cupUrl    = baseUrl + "/CupRequest";              //postCup 使用
	//私密保管在伺服器ApiClient端，請 "勿" 讓第3者取得
	private String securityId; 
	//--------------------------------------------------
	private int timeout = 1000 * 60 * 6 + 45 * 1000; //API Socket 連線提交與交易回應 Time out 定 (預設為 6 分 45 秒)
	private Date date = null;
	private SimpleDateFormat dateFormat = null;
	private String providerName="com.ibm.jsse.JSSEProvider";
	
	//以下為API 產品代碼，請勿隨意更動!
	private static final String BUILDER = "JavaApi";               
	
	//若為True開啟除錯模式，將交易內容送request string與回應xml，寫入程式端console上。
	private boolean debug = false;
		
	/**
	 * Reused by every send call as the target of each socket read, so a single read returns at
	 * most 9000 bytes.
	 */
	private byte readBuffer[] = new byte[9000];
	/**
	 * Lowercase digits, so digests come out as lowercase hex.
	 */
	private static char HEX_DIGITS[] =
	{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
	
	
	//=========api wrapper function=======================
	public void setMid(String val) {putField("mid", val);}	
	public void setSubMid(String val) {putField("subMid", val);}	
	public void setTid(String val){putField("tid", val);}	 
	public void setOid(String val){putField("oid", val);}
	public void setPan(String val){putField("pan", val);} 
	public void setIdNumber(String val) {putField("idNumber", val);}
	public void setExpireDate(String val){putField("expireDate", val);} 
	public void setCvv2(String val) {putField("cvv2", val);}
	public void setTransCode(String val){putField("transCode", val);} 
	public void setTransMode(String val) {putField("transMode", val);}
	public void setTransAmt(String val) {putField("transAmt", val);}
	public void setInstallment(String val){putField("installment", val);} 
	public void setApproveCode(String val){putField("approveCode", val);}
	public void setFrontendUrl(String val){putField("frontendUrl", val);}
	public void setCustomerIp(String val){putField("customerIp", val);}
	public void setMemberId(String val){putField("memberId", val);}
	
	
	public void setDebug(boolean val){debug = val;}
	
	
	//======getter
	public String getCustomerIp() {return getField("customerIp");}
	public String getMemberId() {return getField("memberId");}
	public String getFrontendUrl() {return getField("frontendUrl");}
	public String getHtml() {return getField("html");}	
	public String getMid() { return getField("mid"); }
	public String getSubMid() { return getField("subMid"); }
	public String getTid() { return getField("tid"); }
	public String getOid() { return getField("oid"); }
	public String getPan() { return getField("pan"); }
	public String getIdNumber() { return getField("idNumber"); }
	public String getExpireDate() { return getField("expireDate"); }
	public String getCvv2() { return getField("cvv2"); }
	public String getTransCode() { return getField("transCode"); }
	public String getTransMode() { return getField("transMode"); }
	public String getTransAmt() { return getField("transAmt"); }
	public String getInstallment() { return getField("installment"); }
	public String getTransDate() { return getField("transDate"); }
	public String getTransTime() { return getField("transTime"); }
	public String getApproveCode() { return getField("approveCode"); }
	public String getResponseCode() { return getField("responseCode"); }
	public String getResponseMsg() { return getField("responseMsg"); }
	public String getInstallmentType() { return getField("installmentType"); }
	public String getFirstAmt() {return getField("firstAmt"); }
	public String getEachAmt() { return getField("eachAmt"); }
	public String getFee() {return getField("fee"); }
	public String getRedeemType() { return getField("redeemType"); }
	public String getRedeemUsed() {return getField("redeemUsed"); }
	public String getRedeemBalance() {return getField("redeemBalance"); }
	public String getCreditAmt() { return getField("creditAmt"); }
	public String getSecureStatus() { return getField("secureStatus"); }
	public String getCaptureAmt() { return getField("captureAmt"); }
	public String getRefundAmt() { return getField("refundAmt"); }
        
    public void setDoname(String ip) { host = ip;   }
    public void setSecurityId(String val) {  securityId=val; }
    public void setProvider(String val) {  providerName=val; }
	
	// private methods
    private void putField(String k, Object v) {if (v!=null) params.put(k, v);}
    /**
     * & is replaced first so the entities added afterwards are not escaped twice; for example a<b
     * becomes a&lt;b, not a&amp;lt;b.
     */
    private String xmlField(String k) // 放入 XML 屬性前轉義 & < > " '
     {
      return getField(k).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                        .replace("\"", "&quot;").replace("'", "&apos;");
     }
	public void clear() { params.clear(); }  
        
    /**
     * Missing keys read as an empty string, which every validate method relies on through its
     * length checks; non-string values are turned into text with toString.
     */
    private String getField(String k) 
     {
      Object val = params.get(k);
      if (val==null) return "";
      return val.toString();
    }

	
	/**
	 * 送出 CupRequest 交易請求.
	 * 參數以 URLEncoder.encode 轉換後以表單格式傳送.
	 */
	
	public int postCup() throws Exception {

		StringBuffer strbu = new StringBuffer();
		strbu.setLength(0);
				
	    // The form carries a fixed list of fields in this order, but the digest below is computed
	    // over the whole params map, so any other non-empty field present, such as pan, still
	    // changes the signature.
	    strbu.append(encodeParam("MD", "APIRequest") ) ;			
	    strbu.append('&');
	    strbu.append(encodeParam("mid",getField("mid")));
	    strbu.append('&');
	    strbu.append(encodeParam("subMid",getField("subMid")));
	    strbu.append('&');
	    strbu.append(encodeParam("tid",getField("tid")));	    
	    strbu.append('&');
	    strbu.append(encodeParam("oid",getField("oid")));
	    strbu.append('&');
	    strbu.append(encodeParam("transCode",getField("transCode")));
	    strbu.append('&');
	    strbu.append(encodeParam("transAmt",getField("transAmt")));
	    strbu.append('&');
	    strbu.append(encodeParam("customerIp",getField("customerIp")));
	    strbu.append('&');
	    strbu.append(encodeParam("frontendUrl",getField("frontendUrl")));
	    strbu.append('&');		    
	    strbu.append(encodeParam("digest",getDigest(params)));//每次宜重新計算 
        
	  // Action 3 makes send run validateCapture, which only lets transCode 00 or 01 through.
	  return  send(cupUrl, strbu.toString(), 3);
	}

	/**
	 * 送出交易請求.
	 * HTTP POST: RequestXML 傳送XML String 透過URLEncode.encode 轉換 成string傳送
	 * transCode 為 00, 01, 90 時送至 APIRequest，其餘送至 CaptureRefundRequest.
	 */
	
	public int post() throws Exception  
	{
		String url;  
		String requestXml;
		StringBuffer strbu = new StringBuffer();
		
		// Codes 00, 01 and 90 go with card data to apiUrl; any other code goes to captureRefundUrl
		// with only mid, oid, transAmt, approveCode and transCode, and send's validation rejects
		// codes outside the allowed set before anything is sent.
		if (("00".equals(getTransCode()))||("01".equals(getTransCode()))|| ("90".equals(getTransCode()))) 
		{
		  url =   apiUrl;       /*00,01,90*/
		  // Every caller-supplied value passes through xmlField so a quote cannot end an attribute
		  // early; the digest is hex and is inserted unescaped.
		  requestXml="<xmlroot><xmlhead /><xmlbody><group PCODE=\"TOP\"><item builder=\"JavaApi\"" +
				" mid=\""              +xmlField("mid") + "\" subMid=\""  + xmlField("subMid")+
				"\"  tid=\""		   +xmlField("tid") + "\" oid=\""  +xmlField("oid") + "\" memberId=\""            + xmlField("memberId") +
				"\" pan=\""            +xmlField("pan") + "\" idNumber=\""  + xmlField("idNumber")+ "\" expireDate=\""            + xmlField("expireDate") + 
				"\" cvv2=\""           +xmlField("cvv2") +"\" transCode=\""   + xmlField("transCode")+ "\"  transMode=\""            + xmlField("transMode") + 
				"\" transAmt=\""       +xmlField("transAmt") + "\" installment=\""   + xmlField("installment") + "\" digest=\""            + getDigest(params)+   
				"\" frontendUrl=\""    +xmlField("frontendUrl") + "\" customerIp=\""   + xmlField("customerIp")+"\" /></group></xmlbody></xmlroot>";
		 }
		else
		{
		  url =   captureRefundUrl;       /*其他交易代碼*/		
	      requestXml="<xmlroot><xmlhead /><xmlbody><group PCODE=\"TOP\"><item builder=\"JavaApi\""+ 				
	    		" mid=\""              +xmlField("mid")+ "\"  oid=\""   + xmlField("oid") + 
				"\" transAmt=\""       +xmlField("transAmt") + "\"  approveCode=\""    + xmlField("approveCode")+ 
				"\" transCode=\""      +xmlField("transCode")+"\" digest=\""  + getDigest(params) + "\" /></group></xmlbody></xmlroot>";		 
		}
		
	    strbu.setLength(0);
	    strbu.append(encodeParam("MD", "APIRequest") ) ;			
	    strbu.append('&');
	    // The whole XML document becomes one URL-encoded form value, so characters such as < and
	    // spaces travel as %3C and +.
	    strbu.append(encodeParam("RequestXML", requestXml));		    
	    
		// 以xml 格式傳送請求內容與回應文件資料
        return send(url, strbu.toString(), 1);
	}
	
    
	/**
	 * 查詢交易結果
	 * HTTP POST: RequestXML 傳送XML String 透過URLEncode.encode 轉換 成string傳送
	 */
	   
	public int query() throws Exception  {
		String url = apiUrl;
		StringBuffer strbu = new StringBuffer();
    // A query uses a PERFORM="QUERY" header and carries only mid, oid and the digest, and its
    // form's MD value is ExecuteQuery rather than APIRequest.
    String requestXml="<xmlroot><xmlhead PERFORM=\"QUERY\" /><xmlbody><group PCODE=\"TOP\"><item builder=\"JavaApi\"" +
				" mid=\""    +xmlField("mid") +"\"  oid=\""              + xmlField("oid") +"\" digest=\""      + getDigest(params) +"\" /></group></xmlbody></xmlroot>";				
		strbu.setLength(0);
		strbu.append(encodeParam("MD", "ExecuteQuery") ) ;			
		strbu.append('&');
		strbu.append(encodeParam("RequestXML", requestXml)); 

        return send(url, strbu.toString(), 2);// 以xml 格式傳送請求內容與回應文件資料
    }
	
	/*	======================================================================================================================================*/
		
	private int send(String url,String strbRequest,int action) throws Exception  //檢查欄位後，透過 API Server 送出請求並解析回應.
	{		
		BufferedInputStream bIn = null;
		BufferedOutputStream bOut = null;		
        String IP = null;
        String host = this.host;  // 只在本次連線去掉 ":port"，欄位保留原值供下次交易使用
		StringBuffer strbResponse = new StringBuffer();
		String str = null;
		int nStatus = 0;
		int cnLen = 0;
		int port = 443;
		SSLSocket s = null;
        SSLSocketFactory  factory = null;
		// Validation happens before any network work, so a missing field returns its negative code
		// with params untouched and no connection opened; an unknown action returns -900.
		if (action==1)  //1.交易
		  {		   		   
		   nStatus=validateTrans();
		   if (nStatus<0) return nStatus;
		   }
		else if (action==2)//  2.查詢
		  {
		   nStatus=validateQuery();
		   if (nStatus<0) return nStatus;
		   }
		else if (action==3) //3.CupRequest
		  {
		   nStatus=validateCapture();
		   if (nStatus<0) return nStatus;
		   }
		else return  -900;
		
		try
		{			
			 try
			  {
			    // Tries to register one provider class and falls back to another if loading fails;
			    // if the fallback also fails, its exception reaches the outer catch, which records
			    // 921 and rethrows.
			    Provider prov=(Provider)Class.forName("com.ibm.jsse.IBMJSSEProvider").newInstance();
		       	Security.addProvider(prov);
		       }
		       catch(Exception e)
		       {
				  Security.addProvider((Provider)Class.forName("com.sun.net.ssl.internal.ssl.Provider").newInstance());
			    }
		      // 使用預設的憑證驗證
		      SSLContext service = SSLContext.getInstance("SSL");
		      // Passing null key managers, trust managers and random source makes SSLContext use
		      // the platform defaults, so the server certificate is checked against the default
		      // trust store.
		      service.init(null, null, null );
		      factory = service.getSocketFactory();
           try
           {
		    // host 可帶 ":port"，未帶或格式錯誤時使用 443
              int i = host.indexOf(':');
              // i > 0 ignores a colon at position 0. For a value like name:8443 the port becomes
              // 8443 and host becomes name; a non-numeric suffix falls back to 443 but is still
              // cut off.
              if(i > 0)
              {
              try {
                port = Integer.parseInt(host.substring(i+1));
                }
                catch (Exception ex)
                {
                 port = 443;
                } 
                host = host.substring(0, i);
              }
              // The resolved address appears only in error messages; the socket itself is created
              // from the host name.
              IP = InetAddress.getByName(host).getHostAddress(); 
              s=  (SSLSocket) factory.createSocket(host, port);  
              SSLParameters sslParams = s.getSSLParameters();
              // The HTTPS identification algorithm makes the handshake also check that the
              // certificate matches host, not just that it chains to a trusted root.
              sslParams.setEndpointIdentificationAlgorithm("HTTPS");
              s.setSSLParameters(sslParams);
            }
            catch(Exception e)
            {
            	// A failure to resolve or connect writes code 921 and a message into params and
            	// returns -999 instead of throwing.
            	e.printStackTrace();
    			params.put("responseCode", "921");
    			params.put("responseMsg", "連接" + host + "[" + IP + "]失敗 " + e.getMessage());
    			log("連接" + host + "[" + IP + "]失敗 " + e.getMessage());
    			return -999;
            }   
			// The request is built by hand as request line, headers, a blank line and then the
			// body; the same buffer is reused below to collect the response.
			strbResponse.append("POST " + url + " HTTP/1.1\r\n");
			strbResponse.append("User-Agent: "+ BUILDER + "\r\n");
			strbResponse.append("Host: " + host + "\r\n");
			strbResponse.append("Content-Type: application/x-www-form-urlencoded\r\n");
			// The body is URL-encoded and therefore ASCII, so its byte count equals its character
			// count whatever the default charset.
			strbResponse.append("Content-Length: " + strbRequest.getBytes().length + "\r\n\r\n");
			strbResponse.append(strbRequest);
			 
			str = strbResponse.toString();
			
			if (debug) {
				log(str);
			}
			// The socket timeout bounds each blocking read; a SocketTimeoutException escapes to
			// the outer catch, which records 921 and rethrows.
			s.setSoTimeout(timeout);
			s.setTcpNoDelay(true);
			try
			{
				int nKind = 2;   //非HTML 回應
				bOut = new BufferedOutputStream(s.getOutputStream());
				bIn = new BufferedInputStream(s.getInputStream());				
				bOut.write(str.getBytes(), 0, str.getBytes().length);
				bOut.flush();				     
				// The deadline is checked only before each read, so the total wait can exceed
				// timeout by up to one more socket timeout.
				long endTime=System.currentTimeMillis()+timeout; //設定交易時間上限
				strbResponse.setLength(0);				
				while (true)
		        {
				  if (System.currentTimeMillis()>=endTime)   break;
		    	  for (int i=0;i<1024*8;i++) readBuffer[i]=0;  //clear buffer
		          // The loop stops on end of stream, on the deadline, or once the collected text
		          // contains a closing xmlroot or html tag, so it need not wait for the server to
		          // close the connection.
		          cnLen = bIn.read(readBuffer);
		          if (cnLen > -1)
		          {
			      strbResponse.append(new String(readBuffer, 0, cnLen, "ISO-8859-1"));  // 逐位元組保存，讀完再整段以 UTF-8 解碼，以免切開多位元組字元
			      if (strbResponse.indexOf("</xmlroot>") >=0 || strbResponse.indexOf("</html>") >=0 || strbResponse.indexOf("</HTML>") >=0)
		            break;
				  }
		          else break;
		        } 
				str = new String(strbResponse.toString().getBytes("ISO-8859-1"), "UTF-8");
		        
		        if (debug) {
		        	log("Response=" + str);
		        }
		        if (str.length()>0)
		        {
		        	int n;
		        	// An html tag anywhere takes precedence: the page from that tag onward is
		        	// saved under html, the other fields stay as they were, and 1 is returned;
		        	// otherwise the map is cleared, refilled from the XML, and 2 is returned.
		        	if ((n=str.indexOf("<html>"))>=0 || (n=str.indexOf("<HTML>"))>=0) {
		        		params.put("html", str.substring(n));
		        		nKind = 1;  //為html 回應
		        	} else {
		    	    	// 解析 xmlroot 格式的回應內容
		    	    	params.clear();
		    	    	// This branch expects a <?xml declaration; without one substring(-1)
		    	    	// throws, which reaches the outer catch as a 921 failure and is rethrown.
		    	    	parseResponse(str.substring(str.indexOf("<?xml")));  //透過response xml
		        	}
		        } else {
		         	// An empty response is reported as code 921 with a return of -999, without
		         	// throwing.
		         	params.put("responseCode", "921");  // 自訂交易異常代碼
			    	params.put("responseMsg",  "連接" + host + "[" + IP + "])失敗");
			        	nKind = -999;
		        }							       
		      
			  return nKind;
			}
			finally
		    {
				// The streams are closed quietly here; the outer finally then closes the socket
				// whether send returned or threw.
				try
				{
					if (bOut != null)
						bOut.close();
				}
				catch (Exception e)
				{
				}
				try
				{
					if (bIn != null)
						bIn.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		catch (Exception e)
		{
			params.put("responseCode", "921");  // 自訂交易異常代碼
	    	params.put("responseMsg",  "連接" + host + "[" + IP + "]失敗 " + e.getMessage() );
	    	log("連接" + host + "[" + IP + "]失敗 " + e.getMessage()); 
	        e.printStackTrace();	
			throw e;
		}
		finally
		{
			if(s != null)
	            s.close();
		}

	}
	private String encodeParam(String name, String value)
    {
	  try
	  {
		  // Name and value are encoded as UTF-8, so a space becomes + and a multibyte character
		  // becomes several %XX triples.
		  return URLEncoder.encode(name, "UTF-8") + '=' + URLEncoder.encode(value, "UTF-8");		  
	  }
      catch(Exception ex)
       {
	     return ex.getMessage();
       }
		
  }
	/**
	 * Checks run in a fixed order and return the first failing code, so a request with several
	 * problems reports only one; 0 means every check passed.
	 */
	private int validateTrans()
    {	  
	  String transMode = null;
	  
	  /* 核對是否該輸入欄位有輸入的基礎測試 */
	  if (getField("mid").length() <= 0)
	      return -901;  // 您尚未輸入特店代碼
	  if (getField("oid").length() <= 0)
	      return -903;  // 您尚未輸入訂單編號
	  String transCode = getField("transCode");

	  //限定輸入交易代碼
	  if ( !"00".equals(transCode) && !"01".equals(transCode) && !"90".equals(transCode) 
		 &&!"02".equals(transCode) && !"03".equals(transCode) && !"05".equals(transCode)  && !"06".equals(transCode))
		return -927;  // 交易代碼只能為 00, 01, 90, 02, 03, 05, 06
	  // For 00 and 90 the card fields are checked: 00 needs customerIp and an amount, while 90
	  // must have no amount and needs idNumber. For example, transCode 90 with transAmt 100
	  // returns -904 before idNumber is looked at; 01 has no branch below, so only mid and oid are
	  // required for it.
	  if ( "00".equals(transCode) || "90".equals(transCode))
	   {		 
		if (getField("tid").length() <= 0)
		  return -902;  // 您尚未輸入端末機代碼
	    if ("00".equals(transCode))
	     {
		  if (getField("customerIp").length() <= 0)
		     return -940;  // 您尚未輸入端持卡人交易端IP 
		  if (getField("transAmt").length() <= 0)
		     return -904;  // 您尚未輸入交易金額
	     }
	    else
	     {
		  if (getField("transAmt").length() != 0)
		     return -904;  // 預授權交易 交易金額無值，請檢查			 
		  if (getField("idNumber").length() <= 0)
		     return -953;  // 您尚未輸入身分證號
	     }
	    
	    if ((transMode=getField("transMode")).length() <= 0)
	    	 return -907;  // 您尚未輸入分期付款方式
        // transMode accepts only 0, 1 or 2, and mode 1 also requires installment.
        if (!"0".equals(transMode) && !"1".equals(transMode) && !"2".equals(transMode)){
        	return -907;  // 分期付款方式資料錯誤
        }		

	    if ("1".equals(transMode))
		{
	     if (getField("installment").length() <= 0)
	        return -906;  // "您尚未輸入刷卡期別/兌換點數/普通分期次數
		}
	     // Either memberId or pan is enough; -920 is returned only when both are empty.
	     if (getField("memberId").length()<=0 && getField("pan").length()<=0) 
		        return -920; 
	     if (getField("expireDate").length()<=0)
    		   	return -923; 	// 您尚未輸入卡片效期
	   }
	  else if ("02".equals(transCode) || "03".equals(transCode))
		{
		 // 02 and 03 need both an amount and approveCode, while 05 and 06 need approveCode but
		 // must have an empty amount.
		 if (getField("transAmt").length() <= 0)
			 return -904;  // 您尚未輸入交易金額
		 if (getField("approveCode").length() <= 0)
			 return -950;  // 您尚未輸入交易代號
		}
	  else if ("05".equals(transCode) || "06".equals(transCode))
		{
		 if (getField("transAmt").length() != 0)
			 return -904;  // 05, 06 不可帶交易金額
			  
		 if (getField("approveCode").length() <= 0)
			 return -950;  // 您尚未輸入交易代號
		}
	  return 0;
  }
	/**
	 * customerIp is checked first, then mid, oid, tid and the amount; an empty transCode reports
	 * -904, and any code other than 00 or 01 reports -927.
	 */
	private int validateCapture()
   {	  
	  /* 核對是否該輸入欄位有輸入的基礎測試 */
	  if (getField("customerIp").length() <= 0)
	      return -940;  // 您尚未輸入端持卡人交易端IP
	  if (getField("mid").length() <= 0)
	      return -901;  // 您尚未輸入特店代碼
	  if (getField("oid").length() <= 0)
	      return -903;  // 您尚未輸入訂單編號
	  if (getField("tid").length() <= 0)
		return -902;  // 您尚未輸入端末機代碼
	  
	  if (getField("transAmt").length() <= 0)
		 return -904;  // 您尚未輸入交易金額
	  String transCode = getField("transCode");
	  
	  //限定輸入交易代碼
	  if (transCode != null && transCode.length()>0)
	   {
		if (!"00".equals(transCode) && !"01".equals(transCode))
		     return -927;  // 交易代碼只能為 00, 01
	   }
	  else
	    return -904;  //交易代碼不合法
	  return 0;
   }
	/**
	 * A query needs only mid and oid, returning -901 or -903 for whichever is missing first.
	 */
	private int validateQuery() {
		
		if (getField("mid").length() <= 0) 
		   return -901;  // 您尚未輸入特店代碼
		if (getField("oid").length() <= 0) 
		   return -903;  // 您尚未輸入訂單編號
	  return 0;
	}
	/**
	 * Finds the first occurrence of name= anywhere in the text and returns what lies between the
	 * following quote pair; for responseCode="00" the value starts two characters after the name,
	 * past = and the opening quote, and ends at the next quote. A missing name or closing quote
	 * gives an empty string.
	 */
	private String extractXmlValue(String strbXml, String tagName) throws Exception
	{
		int n_pos = 0, n_txt_begin = 0;
    	int n_txt_end = 0;
		String strValue = "";		
		/* 擷取指定 tagName 的值 */	
		String strb_find = "";        
		if (tagName.trim().length() == 0)
	        return strValue;
        strb_find = tagName + "=";
		if ((n_pos = strbXml.indexOf(strb_find)) >= 0) {
		     n_txt_begin = n_pos + tagName.trim().length() + 2; // 略過 '=' 與左引號 
		     if ((n_txt_end = strbXml.indexOf("\"", n_txt_begin)) >= 0) {
		        	strValue = strbXml.substring(n_txt_begin, n_txt_end);		        	
		     }
	    }
		return strValue;
    }
	
	private void parseResponse(String strbXml) throws Exception
	{
		String[] names={"mid","subMid","tid","oid","pan","expireDate","cvv2","transCode",
		"transMode","transDate","transTime","transAmt","approveCode","responseCode","responseMsg",
		"installmentType","installment","firstAmt","eachAmt","fee","redeemType","redeemUsed",
		"redeemBalance","creditAmt","secureStatus","captureAmt","refundAmt"};
		// Every listed name is stored, absent ones as empty strings, since extractXmlValue never
		// returns null; map2PlainText later skips those empty entries.
		for (int i=0;i<names.length;i++) putField(names[i],extractXmlValue(strbXml, names[i]));	
    }

	
	//============================ For calculate message digest ===================//
	
	public String sha256(String val) {
		// Hashes the UTF-8 bytes and returns 64 lowercase hex characters; on any exception it
		// prints the trace and returns null.
		String result = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");			
			md.reset();
			md.update(val.getBytes("UTF-8"));
			result = toHexString(md.digest());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public String toHexString(byte[] abyte0){
		char ac[] = new char[abyte0.length * 2];
		try {
			int i = 0;
			for (int j = 0; j < abyte0.length; j++) {
				// The byte is sign-extended to int before >>>, and & 0xf keeps only the wanted
				// nibble; for example byte -85 (0xAB) gives a, then b.
				ac[i++] = HEX_DIGITS[(abyte0[j] >>> 4) & 0xf];
				ac[i++] = HEX_DIGITS[abyte0[j] & 0xf];
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return new String(ac);
	}
	
	
	public String map2PlainText(Map recv){
		Object val = null;
		Object key = null;
		StringBuffer strbResult = new StringBuffer();
		strbResult.setLength(0);
		String name;
		// A TreeSet sorts the keys, so the text does not depend on HashMap order, and entries with
		// null or empty values are skipped. For example {tid=, oid=A1, mid=M} yields mid=M&oid=A1.
		for(Iterator iterator = (new TreeSet(recv.keySet())).iterator(); iterator.hasNext();)
		{
			name = iterator.next().toString();
			if((val = recv.get(name)) != null && val.toString().length() > 0)
			{
				if(strbResult.length() > 0)
				{
					strbResult.append('&');
				}
				strbResult.append(name).append('=').append(val.toString());
			}
		}
		
		return strbResult.toString();
	}
	
	
	public String getDigest(Map recv){
		String Cipertext = null;
		// The plaintext is securityId= plus its value, an &, then the sorted map text, with raw
		// values that are neither URL-encoded nor XML-escaped; an empty map leaves the text ending
		// in &.
		String PlainText = "securityId=" + securityId  + "&" +  map2PlainText(recv);
	  	try {
	  		Cipertext = sha256(PlainText);
	  	} 
	  	catch (Exception e) {
		  	e.printStackTrace();	 
	  	}
	  	return Cipertext;
    }

	public String getDigest(String recv, String val){
		String Cipertext = null;
		// Same hash over a caller-built string: recv is used as the securityId value and val as
		// the already formatted field text.
		String PlainText = "securityId=" + recv  + "&" +  val;
	  	try {
	  		Cipertext = sha256(PlainText);
	  	} 
	  	catch (Exception e) {
		  	e.printStackTrace();	 
	  	}
	  	return Cipertext;
    }
   
	/**Write message to the console */
	private void log(String msg) {
		// The Date and SimpleDateFormat are created once and reused, so each call only resets the
		// time before formatting.
		if (date == null) {
			date = new Date();
		}		
		date.setTime(System.currentTimeMillis());
		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		}					
		System.out.println("APiClient [" + dateFormat.format(date) + "] " + msg) ;
	}
	
}
