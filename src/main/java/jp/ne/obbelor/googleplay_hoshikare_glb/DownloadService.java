/*
 * Runs network work for an IntentService on a helper thread. An intent whose extras carry "text"
 * syncs voice files against a server list, and one carrying "ver" fetches a version string. Every
 * outcome is reported through broadcasts with action "DOWNLOAD_PROGRESS_ACTION": total/now/fin
 * progress, an "err" code, a "cancel" flag or a "ver" value. Files live in the app's private
 * storage, and "local_list_path.txt" records which voice entries are present so the server list
 * can be compared against it. A bound client reaches the instance through LocalBinder and can call
 * cancel, which the zip loop checks between zips.
 */
package jp.ne.obbelor.googleplay_hoshikare_glb;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadService extends IntentService
{
	/**
	 * Returned by onBind for every bind, so getService hands any bound client this running
	 * instance.
	 */
	final public IBinder binder = new LocalBinder();
	private static final String TAG = "Download";

	private static final String DOWNLOAD_TXT_URL = "https://app.service.example/app_dl_list.php";
	private static final String RESOURCE_PATH = "https://dl.service.example/resource";
	private static final String VER_TXT_URL = "https://app.service.example/app_version.php";
	private static final String VER_TXT = "app_version.php";
	
	/**
	 * Volatile because cancel runs on the client's thread while the sync loop reads it on the
	 * worker thread.
	 */
	public volatile boolean _cancel;
    public class LocalBinder extends Binder
    {
    	DownloadService getService()
    	{
            return DownloadService.this;
        }
    }
    
	public DownloadService()
	{
		super(TAG);
	}
	
	/**
	 * Requests cancellation.
	 */
	public void cancel()
	{
		Log.d(TAG, "cancel");
		
		_cancel = true;
	}
    
	@Override
	public IBinder onBind(Intent arg0)
    {
		Log.d(TAG, "onBind");
		
        return binder;
    }
	
	@Override
	public void onRebind(Intent intent) 
    { 
        Log.d(TAG, "onRebind"); 
    }

    @Override
    public boolean onUnbind(Intent intent) { 
        Log.d(TAG, "onUnbind"); 
        
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }
    
	/**
	 * Writes every entry flat into private storage under its base name only, so two entries with
	 * the same base name overwrite each other. Errors are printed and swallowed, so callers cannot
	 * tell a failed extraction from a good one.
	 */
	private void extractZip(String inFileName)
	{
		final int BUFFER = 1024;

		try
		{
			ZipEntry     zipEntry = null;
			int          size     = 0;
			byte[]       buffer   = new byte[BUFFER];

			ZipInputStream zis = new ZipInputStream(this.openFileInput(inFileName));

			while ((zipEntry = zis.getNextEntry()) != null)
			{
				File entryFile = new File(zipEntry.getName());
				String outFileName = entryFile.getName();
				BufferedOutputStream bos = new BufferedOutputStream(this.openFileOutput(outFileName, MODE_PRIVATE));

				while ((size = zis.read(buffer)) != -1)
				{
					bos.write(buffer, 0, size);
				}

				zis.closeEntry();

				bos.close();
			}
			zis.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
    @Override
	protected void onHandleIntent(final Intent intent)
    {
		// Cleared per intent so a cancel from an earlier run does not stop this one.
		_cancel = false;
		
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				try
				{
					Bundle extras = intent.getExtras();
					if (null == extras)
					{
						return;
					}
					
			    	// "text" is tested first, so an intent carrying both keys runs only the sync.
			    	if (null != extras.getString("text"))
			    	{
				    	SharedPreferences dp = PreferenceManager.getDefaultSharedPreferences(DownloadService.this);
				    	int listNo = dp.getInt("DLCV_FLG", 0);
				    	// For example, a stored DLCV_FLG of 3 gives the query "?cipher=1&id=3";
				    	// with nothing stored the id is 0.
				    	textDownload(DOWNLOAD_TXT_URL + "?cipher=" + 1 + "&id=" + listNo, true);
			    	}
			    	// バージョンチェック
			    	else if (null != extras.getString("ver"))
			    	{
			    		versionCheck();
			    	}
				}
				catch (IOException e)
				{
					Log.e(TAG, "IOException-001");
				}
				catch (Exception e)
				{
					Log.e(TAG, "Exception-001");
				}
			}
		};
		
		Thread thread = new Thread(runnable);
		thread.start();
		// Intents are handled one at a time, so each waits for the work of the one before.
		try
		{
			thread.join();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
    
    /**
     * An empty "err" tells receivers that the broadcast carries no error.
     */
    private void sendProgressBroadcast(int total, int now, boolean fin) {
        Intent intent = new Intent();
        intent.putExtra("total", total);
        intent.putExtra("now", now);
        intent.putExtra("fin", fin);
        intent.putExtra("err", "");

        intent.setAction("DOWNLOAD_PROGRESS_ACTION");
        getBaseContext().sendBroadcast(intent);
    }

	/**
	 * Takes the last segment of the path, ignoring any query, so "/app_dl_list.php?cipher=1&id=0"
	 * yields "app_dl_list.php".
	 */
	public static String getFilenameFromURL(URL url)
    {
        String[] paths = url.getPath().split("/");
        return paths[paths.length - 1];
	}

	private boolean download(String urlStr)
	{
		return download(urlStr, true);
	}
	
	/**
	 * Saves the response body in private storage under the URL's file name, overwriting any
	 * earlier copy, and returns whether it succeeded. A write failure mid-stream also deletes the
	 * partial file, broadcasts "err" and stops the service.
	 */
	private boolean download(String urlStr, boolean extract)
	{
		final int READ_BYTE = 4096;
		boolean isRes = true;
		String filename = "";
		
		try
		{
			URL url = new URL(urlStr);
			filename = getFilenameFromURL(url);
			
			HttpURLConnection connect;
			connect = (HttpURLConnection)url.openConnection();
			connect.setAllowUserInteraction(false);
			connect.setInstanceFollowRedirects(true);
			connect.setRequestMethod("GET");
			connect.setRequestProperty("User-Agent", Hoshikare._userAgent);                    
			connect.connect();
			
			if (connect.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				// Handled by the generic catch below, so a non-200 reply returns false and deletes
				// no file.
				throw new Exception();
			}
			InputStream is  = connect.getInputStream();                    
			DataInputStream dis = new DataInputStream(is);
			
			FileOutputStream fos = this.openFileOutput(filename, MODE_PRIVATE);
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(fos));
			
			int readBytes;
			byte buffer[] = new byte[READ_BYTE];

			while(-1 != (readBytes = dis.read(buffer)))
			{
				try
				{
					out.write(buffer, 0, readBytes);
				}
				catch(IOException e)
				{
					Log.e(TAG, "IOException-002");
					
					deleteFile(filename);
					
	                Intent intent = new Intent();
	                intent.setAction("DOWNLOAD_PROGRESS_ACTION");
	                intent.putExtra("err", "err");
	                getBaseContext().sendBroadcast(intent);
					
					stopSelf();
					
					return false;
				}
			}

	        out.close();
	        dis.close();
	        
			// Archives are unpacked and then removed only when extraction was requested; other
			// files stay as downloaded.
			if (extract && filename.endsWith(".zip"))
			{
				extractZip(filename);

				deleteFile(filename);
			}
		}
		catch (IOException e)
		{
			Log.e(TAG, "IOException-003");
			
			// The partial file is removed so that a later existence check cannot mistake it for a
			// finished download.
			if (getFileStreamPath(filename).exists())
			{
				deleteFile(filename);
			}
			
			isRes = false;
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception1");
			
			isRes = false;
		}
		
		return isRes;
	}
	
	/**
	 * Clears the resource cache, reads the local list, downloads the server list, rewrites the
	 * local list without ids the server dropped, then fetches one zip per group of changed voices.
	 * Each failure broadcasts its own "err" code (err1 to err4) and stops the service.
	 */
	private void textDownload(String url, boolean isFinished)
	{
		SharedPreferences dp = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isReset = dp.getBoolean("DL_RESET_FLG", false);
		
		// キャッシュ削除
		File cacheDir = new File(getCacheDir().getAbsolutePath(), "res");
		if (!cacheDir.exists())
		{
			// The directory is created first so that listFiles below returns an array.
			cacheDir.mkdir();
		}
		File [] files = cacheDir.listFiles();
		for (int i=0; i<files.length; i++)
		{
			if (files[i].isFile())
			{
				files[i].delete();
			}
		}
		
		// Keys are whole local lines "id\tflags"; the values are never read.
		Map<String, String> localList = new HashMap<String, String>();
		// ローカルリスト読み込み
		if (this.getFileStreamPath("local_list_path.txt").exists())
		{
			try
			{
				BufferedReader br = new BufferedReader(new InputStreamReader(openFileInput("local_list_path.txt")));
				String line;
				while((line = br.readLine()) != null)
				{
					localList.put(line, "");
				}
				br.close();
			}
			catch (IOException e)
			{
				Intent intent = new Intent();
				intent.setAction("DOWNLOAD_PROGRESS_ACTION");
				intent.putExtra("err", "err1");
				getBaseContext().sendBroadcast(intent);
				
				stopSelf();
				return;
			}
		}
		
		// サーバーリスト読み込み
		ArrayList<String> remoteArray = new ArrayList<String>();
		Map<String, String> remoteList = new HashMap<String, String>();

		try
		{
			String filename = getFilenameFromURL(new URL(url));
			// Both checks are needed, since download can report success for a file it did not
			// write under this name.
			if (!download(url) || !getFileStreamPath(filename).exists())
			{
                Intent intent = new Intent();
				intent.setAction("DOWNLOAD_PROGRESS_ACTION");
				intent.putExtra("err", "err2");
				getBaseContext().sendBroadcast(intent);
				
				stopSelf();
				return;				
			}
			
			BufferedReader br = new BufferedReader(new InputStreamReader(openFileInput(filename)));
			String line;
			while((line = br.readLine()) != null)
			{
				// Server lines are expected as tab-separated fields: id, zip name and flags come
				// first, and lines without exactly four fields are skipped later.
				String[] s = line.split("\t");
				
				remoteArray.add(line);

				remoteList.put(s[0], "");
			}
			br.close();
		}
        catch (IOException e)
        {
			Intent intent = new Intent();
			intent.setAction("DOWNLOAD_PROGRESS_ACTION");
			intent.putExtra("err", "err3");
			getBaseContext().sendBroadcast(intent);
			
			stopSelf();
			return;
        }
		
		// ローカルリスト更新(存在しないものを削除しつつ)
		try
		{
			// The list is deleted and reopened in append mode, so it is rebuilt from the kept
			// local lines followed by newly recorded ones.
			deleteFile("local_list_path.txt");
			FileOutputStream listFos = this.openFileOutput("local_list_path.txt", MODE_APPEND);
	        Iterator<String> itr = localList.keySet().iterator();
	        while (itr.hasNext())
	        {
	            String key = itr.next();
	            String[] s = key.split("\t");
	            
	            // 値が2つに分割されない場合はおかしいのですっとばします
	            if (2 != s.length)
	            {
	            	continue;
	            }
	            
	            // サーバーのリストからローカルリストの更新
	            // サーバーに存在しないものはローカルからも削除
	            String value = remoteList.get(s[0]);
	            // An id the server no longer lists loses its voice file, and removing its key from
	            // localList stops it from matching in the loop below.
	            if (null == value)
	            {
	            	// ローカルに存在するボイスファイルを削除
	            	String voiceFile = "voice_" + s[0] + ".ogg";
	            	if (getFileStreamPath(voiceFile).exists())
	            	{
	            		deleteFile(voiceFile);
	            	}
	            	itr.remove();
	            }
	            else
	            {
	            	listFos.write((s[0] + "\t" + s[1] + "\n").getBytes());
	            }
	        }

	        // 更新されるものを収集
	        // voiceファイルの存在確認はここで行う
	        int totalCnt = 0;
	        int dlCnt = 0;
	        Map<String, String> dlZip = new HashMap<String, String>();
			itr = remoteArray.iterator();
			while (itr.hasNext())
			{
	            String key = itr.next();
	            
	            String[] s = key.split("\t");
	            if (4 != s.length)
	            {
	            	continue;
	            }
	            
	            // Only an exact id and flags match counts as current. For example, local "12\t01"
	            // against server flags "11" looks up "12\t11", finds nothing, and the voice is
	            // considered again.
	            if (null != localList.get(s[0] + "\t" + s[2]))
	            {
	            	continue;
	            }
	            
	            // リセットがかかっていない限りリストをみてボイスの有無を確認する
	            if (!isReset && -1 != s[2].indexOf("1") && getFileStreamPath("voice_" + s[0] + ".ogg").exists())
	            {
	            	String addStr = s[0] + "\t" + s[2] + "\n";
	            	Log.d(TAG, "add:" + addStr);
	            	listFos.write(addStr.getBytes());
	            	continue;
	            }
	            
	            // 同じzipの行がすでにある場合はカンマ区切りで追加していく
	            String dlString = dlZip.get(s[1]);
	            if (null != dlString)
	            {
	           		key = dlString + "," + key;
	            }
	            
	            dlZip.put(s[1], key);
			}

			// Nothing to fetch counts as a completed run: the reset flag is cleared and 0 of 0 is
			// reported.
			if (dlZip.isEmpty())
			{
				if (isReset)
				{
					dp.edit().putBoolean("DL_RESET_FLG", false).commit();
				}

				listFos.close();
		        sendProgressBroadcast(0, 0, isFinished);
				return;
			}
	        // Progress counts zips, not individual voices.
	        totalCnt = dlZip.size();
	        sendProgressBroadcast(totalCnt, dlCnt, isFinished);
			
	        itr = dlZip.keySet().iterator();
	        while (itr.hasNext())
	        {
	        	String key = itr.next();

	        	// Checked only before each zip, so a zip already under way still finishes.
	        	if (_cancel) break;

	        	String [] s = dlZip.get(key).split(",");

	            // Extraction is turned off here because only the listed voices are unpacked below.
	            if (!download(RESOURCE_PATH + "/download/zip/" + key + ".zip", false))
	            {
					listFos.close();
					Intent intent = new Intent();
					intent.setAction("DOWNLOAD_PROGRESS_ACTION");
					intent.putExtra("err", "err4");
					getBaseContext().sendBroadcast(intent);
					
					stopSelf();
					return;            	
	            }
	            
				String inFileName = key + ".zip";
		        final int BUFFER = 1024;

		        // zipの中からリストにあるボイスファイルだけを展開する
		        try
				{
					ZipEntry zipEntry = null;
					int size = 0;
					byte[] buffer = new byte[BUFFER];

					ZipInputStream zis = new ZipInputStream(this.openFileInput(inFileName));

			        while ((zipEntry = zis.getNextEntry()) != null)
					{
						int i = 0;			
						for (i=0; i<s.length; i++)
						{
							String [] s2 = s[i].split("\t");
				        	// An entry is written when its name starts with "voice_<id>.ogg" for
				        	// one of this zip's lines; all other entries are skipped by
				        	// closeEntry.
				        	if (!zipEntry.getName().startsWith("voice_" + s2[0] + ".ogg"))
				        	{
				        		continue;
				        	}

				        	File entryFile = new File(zipEntry.getName());
							String outFileName = entryFile.getName();
							BufferedOutputStream bos = new BufferedOutputStream(this.openFileOutput(outFileName, MODE_PRIVATE));

							while ((size = zis.read(buffer)) != -1)
							{
								bos.write(buffer, 0, size);
							}

							bos.close();
							break;
						}

						zis.closeEntry();
					}
					zis.close();
				}
				catch (FileNotFoundException e)
				{
					// A missing archive is only printed, so the zip is still counted and its lines
					// are still recorded below.
					e.printStackTrace();
				}
		        catch (IOException e)
		        {
					e.printStackTrace();

					// A zip that cannot be extracted fails as one that cannot be downloaded, and
					// its voices are deleted so that the next run fetches them again.
					deleteFile(inFileName);
					for (String line : s)
					{
						deleteFile("voice_" + line.split("\t")[0] + ".ogg");
					}
					listFos.close();
					Intent intent = new Intent();
					intent.setAction("DOWNLOAD_PROGRESS_ACTION");
					intent.putExtra("err", "err4");
					getBaseContext().sendBroadcast(intent);

					stopSelf();
					return;
				}

				// 完了したらzipファイルを消す
				deleteFile(key + ".zip");
	            dlCnt++;
	            sendProgressBroadcast(totalCnt, dlCnt, isFinished);

	        	// Every line of this zip is recorded once it is extracted, whether or not its entry
	        	// was found.
	        	for (String line : s)
	        	{
	        		String[] values = line.split("\t");
	            	listFos.write((values[0] + "\t" + values[2] + "\n").getBytes());
	        	}
			}
			listFos.close();

			// dlCnt falls short of totalCnt only when cancel broke the loop. That case sends a
			// fixed 10 of 10 with "cancel" set and keeps DL_RESET_FLG, so the next run still
			// resets.
			if (totalCnt != 0 && totalCnt > dlCnt)
			{
	            Intent intent = new Intent();
	            intent.putExtra("total", 10);
	            intent.putExtra("now", 10);
	            intent.putExtra("fin", isFinished);
	            intent.putExtra("cancel", true);
	            intent.putExtra("err", "");

	            intent.setAction("DOWNLOAD_PROGRESS_ACTION");
	            getBaseContext().sendBroadcast(intent);			
			}
			else
			{
				// The reset flag is cleared only after every zip has been handled.
				if (isReset)
				{
					dp.edit().putBoolean("DL_RESET_FLG", false).commit();
				}

		        sendProgressBroadcast(totalCnt, totalCnt, isFinished);
			}
		}
        catch (IOException e)
        {
			e.printStackTrace();

			// The local list could not be written.
			Intent intent = new Intent();
			intent.setAction("DOWNLOAD_PROGRESS_ACTION");
			intent.putExtra("err", "err1");
			getBaseContext().sendBroadcast(intent);
			
			stopSelf();
        }
	}
	
	/**
	 * Broadcasts the first line of the downloaded version file as "ver", or an empty string if the
	 * download fails, then stops the service.
	 */
	private void versionCheck() throws Exception
	{
		String ver = "";
        if (download(VER_TXT_URL) && getFileStreamPath(VER_TXT).exists())
        {
			BufferedReader br = new BufferedReader(new InputStreamReader(this.openFileInput(VER_TXT)));
			ver = br.readLine();
			br.close();
        }
		
        Intent intent = new Intent();
        intent.setAction("DOWNLOAD_PROGRESS_ACTION");
        intent.putExtra("ver", ver);
        getBaseContext().sendBroadcast(intent);
        
		stopSelf();
	}
}
