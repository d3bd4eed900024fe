/*
 * Sends an HTTP GET, or a POST when a body is given, and returns the response body as one or more
 * byte arrays; two URL patterns are answered locally instead. With operateStatusCode the body must
 * begin with "OK", otherwise its error code and message are stored. Outcomes are left in static
 * fields shared by every call: resultCode, errorMessage and, on failure, url. Callers read them
 * afterwards through the getters or the take methods, which also clear them.
 */
package ralrarex.android.io;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ralrarex.android.licensing.LicenseChecker;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.FastVector;
import ralrarex.android.util.Language;
import ralrarex.android.util.Log;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

public class Http {
	
	/**
	 * Holds the connection for the current request only; the finally block disconnects it and sets
	 * it back to null.
	 */
	protected static HttpURLConnection connection;
	
	/**
	 * Cleared when each request starts and set to the rewritten path only when the request fails.
	 */
	protected static String url;
	protected static int resultCode;
	protected static String errorMessage;
	
	protected Http() {
	}
	
	public static int getResultCode() { return(resultCode); }
	/**
	 * With responseSeparated false the whole body after any status prefix forms a single piece, so
	 * result[0] is the body, or an empty array when nothing follows.
	 */
	public static byte[] request(String url, byte[] data, boolean operateStatusCode) { 
		byte[][] result = sendRequest(url, data, operateStatusCode, false);
		return(result[0]);
	}
	
	public static byte[][] sendRequest(String url, byte[] data, boolean operateStatusCode, boolean responseSeparated) {
		// Requests whose URL contains this name never reach the network and always get the reply
		// "OK\n0,0".
		if (url.indexOf("get_score.php")!=-1) {
			byte[][] r = new byte[1][];
			r[0] = "OK\n0,0".getBytes();
			return(r);
		};
		
		resultCode = 0;
		errorMessage = null;
		Http.url = null;
		
		byte[][] result = null;
		
		// 登録APIの場合は通信せずライセンス確認だけを行う
		if (url.indexOf("regist.php")!=-1) {
			LicenseChecker chk = new LicenseChecker(IApplication.getInstance());
			chk.check();
			// Polls every 50 ms with no time limit until the checker reports that it has finished.
			while (chk.getCheckFinished() != 1) {
				try {
					Thread.sleep(50);
				}
				catch(Exception e) {
				}
			}
			int reason = chk.getReason();
			if (chk.getLicenseStatus() != 1) {
				switch(reason) {
				case 4:
					resultCode = -98;
					errorMessage = Language.translate("サーバーエラーが発生しました。");
					errorMessage += "\n";
					errorMessage += Language.translate("認証に失敗しました。購入時のアカウントを設定し、電波状態を確認してください。");
					break;
					
				case 5:
				case 257:
					resultCode = -99;
					errorMessage = Language.translate("通信を許可し電波状態を確認して下さい。");
					errorMessage += "\n";
					errorMessage += Language.translate("認証に失敗しました。購入時のアカウントを設定し、電波状態を確認してください。");
					break;
					
				default:
					resultCode = -1;
					errorMessage = Language.translate("認証に失敗しました。");
					errorMessage += "\n";
					errorMessage += Language.translate("購入時のアカウントを設定し、電波状態を確認してください。");
					String m = chk.getErrorMessage();
					if (m != null) errorMessage += ("\n" + m);
					break;
				}
				if (errorMessage != null) {
					if (Language.isJapanese()) errorMessage += "\thttp://support.example/android/faq.html#licence";
					else errorMessage += "\thttp://support.example/android/en/faq.html#licence";
				}
				IOException ioe = new IOException();
				// This throw happens before the try below, so the handlers there do not run: url
				// stays null and resultCode keeps the value chosen above.
				throw sneakyThrow(ioe);
			}			
			result = new byte[1][];
			result[0] = "1\n100".getBytes();
			return(result);
		}	
		
		String path = url;
		
		// Replaces each occurrence of the 12-character marker, e.g. "x?id=NULLGWDOCOMO" becomes
		// "x?id=android_id".
		while(true) {
			int i = path.indexOf("NULLGWDOCOMO");
			if (i == -1) break;
			String top = path.substring(0,i);
			String bottom = path.substring(i + 12);
			path = top+ "android_id" + bottom;
		};
		
		DataOutputStream dos = null;
		DataInputStream dis = null;
		try {
			URL dhu = new URL(path);
			if (data == null) {
				connection = (HttpURLConnection) dhu.openConnection();
				connection.setDoInput(true);
				connection.setRequestMethod("GET"); 
			} else {
				connection = (HttpURLConnection) dhu.openConnection();
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");		
				// Opening the output stream connects, so the timeouts are set before it.
				connection.setConnectTimeout(20000);
				connection.setReadTimeout(20000);
				dos = new DataOutputStream(connection.getOutputStream());
				// The POST body is the data as written by StreamUtil.writeBytes, followed by a
				// fixed int.
				StreamUtil.writeBytes(dos, data);						
				StreamUtil.writeInt(dos, 1234567890);
				dos.flush();
				dos.close();
				dos = null;
			};
			if (connection == null) {
				IOException ioe = new IOException();
				throw(ioe);
			};
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000); 
			connection.connect();			
			// Any status other than 200 ends up in the IOException handler, which sets resultCode
			// to -98.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				IOException e = new IOException();
				throw(e);
			};
			byte[] byteData;
			InputStream is = null;
			try {
				is = connection.getInputStream();
				byteData = StreamUtil.readRemaining(is);
				// An empty body is accepted only when the server sent a Content-Length; with an
				// unknown length (-1) the request fails.
				if (byteData.length <= 0) {
					if (connection.getContentLength() < 0) {
						byteData = null;
					};		
				};
				if (byteData == null) {
					IOException e = new IOException();
					throw(e);
				};
			}
			finally { 
				if (is != null) is.close(); 
			};
			dis = new DataInputStream(new ByteArrayInputStream(byteData));
			int dataSize = byteData.length;
			int offset = 0;
			byte statusId = 0;

			// operateStatusCode が false のときは
			// 何もせずデータ部分に進む
			if (operateStatusCode == true && 2 <= dataSize) {
				statusId = StreamUtil.readByte(dis);
				byte statusId2 = StreamUtil.readByte(dis);
				offset = 2;
				if (2+1 <= dataSize) {
					// 3バイト目は読み飛ばす
					StreamUtil.readByte(dis);	
					offset = 3;
				};
				if ((statusId != 'O') || (statusId2 != 'K')) {
					// 1行目がエラーコード、2行目がメッセージ
					byte[] errorBytes = StreamUtil.readBytes(dis ,dataSize - offset);
					String plainText = new String(errorBytes, "UTF-8");
					// For the body "NG\n5\nBad|input", the first byte is not 'O', so resultCode
					// becomes 5 and errorMessage becomes "Bad" and "input" on two lines. A code of
					// 0 is later turned into -98.
					String[] lines = StringUtil.splitTrimmed(plainText, "\n");
					try {
						if (lines.length > 0) {
							resultCode = Integer.parseInt(lines[0]);
						}
						if (1<lines.length) {
							errorMessage = lines[1].replace('|', '\n');
						}
					}
					catch(Exception e) {
						// If the code line is not a number, the whole text becomes the message,
						// with angle brackets turned into parentheses and newlines into spaces.
						resultCode = -98;
						errorMessage = StringUtil.replaceAll(plainText, "<", "(");
						errorMessage = StringUtil.replaceAll(errorMessage, ">", ")");
						errorMessage = StringUtil.replaceAll(errorMessage, "\n", " ");
					};
					IOException ioe = new IOException();
					throw(ioe);
				}
			};

			FastVector dataList = new FastVector();
			int readSize;
			// In separated mode each piece is a 4-byte length followed by that many bytes; a
			// length of 2 moves offset from 0 to 4 and then to 6.
			while(offset < dataSize) {
				readSize = dataSize - offset;
				if (responseSeparated == true) {
					readSize = StreamUtil.readInt(dis);
					offset += 4;
				};
				byte[] dataPiece = StreamUtil.readBytes(dis ,readSize);
				dataList.addElement(dataPiece);
				offset += dataPiece.length;
			};
			
			// An empty result is zero pieces in separated mode, but one empty piece otherwise, so
			// request can still read result[0].
			if (dataList.size() == 0) {
				if (responseSeparated == true) { 
					result = new byte[0][0]; // サイズ0の配列を返す..... 2次元
				}
				else { 
					result = new byte[1][0]; // サイズ0の配列を返す. 1次元
				}
			}
			else {
				// 受け取った packet list を byte [packet no.][data] な配列へ変換
				result = new byte[dataList.size()][];
				
				for (int i=0; i<dataList.size(); i++) {
					result[i] = (byte[])dataList.elementAt(i);
				};
			}
		}
		// 送信失敗. 原因はエラーコード指定
		catch(IOException e) {
			Http.url = path;
			// Keeps a code that was already set while parsing the status.
			if (resultCode == 0) {
				// まだエラーコードを設定していなければ設定 
				resultCode = -98;
			}
			throw sneakyThrow(e);
		}
		// なんかヤヴェーのが発生. 原因もわかんない
		catch(Exception e) {
			Http.url = path;
			// Any other exception is reported as -99 and then rethrown.
			resultCode = -99;
			throw(e);
		}
		finally {
			if (dos != null) {
				try { 
					dos.close(); 
				} 
				catch (Exception e) {
				};
			};
			if (dis != null) {
				try { 
					dis.close(); 
				} 
				catch (Exception e) {
				};
			};
			if (connection != null) {
				try { 
				connection.disconnect(); 
				} 
				catch (Exception e) {
				};
			}
			connection = null;
		};

		// リクエスト送信成功と受信成功が行われたこと
		if (result != null) {
			// Log.notifyListener is called once for each received piece, and once more for a POST.
			for (int i=0; i<result.length; i++) {
				String msg = "recv data size [] = " + result[i].length + "bytes";
				Log.notifyListener();
			}
		}
		
		if (data!=null) {
			String msg = "send data size = " + data.length + "bytes";
			Log.notifyListener();
		}
		return(result);
	}
	
	public static String getErrorMessage() { 
		// When no message was stored, a generic network hint is returned, with an HTML line break.
		if (errorMessage == null) {
			if (Language.isJapanese()) {
				return(Language.translate("通信を許可し電波状況<br>を確認して下さい"));
			}
			else {
				return("Make sure to allow connection to network and<br>check your signal quality.");
			}
		}
		return(errorMessage); 
	}
	
	public static String getUrl() { return(url); }
	
	/**
	 * Reading the code also resets it to 0, so a later read does not report the same failure
	 * again.
	 */
	public static int takeResultCode() {
		int t = resultCode;
		resultCode = 0;
		return(t);
	}
	
	public static String takeErrorMessage() {
		// Goes through getErrorMessage, so the fallback text can be returned even when no message
		// was stored.
		String msg = getErrorMessage();
		errorMessage = null;
		return(msg);
	}
	
	// チェック例外を throws 宣言なしで投げる
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so the checked exception passes through unchanged.
		// The RuntimeException return type lets callers write throw sneakyThrow(e) even though the
		// method never returns.
		throw (T) thrown;
	}
}
