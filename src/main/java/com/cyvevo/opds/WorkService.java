/*
 * Runs two kinds of background work that intents request: downloading a URL into a file, and
 * extracting a zip archive into the archive's own directory. onStartCommand reads the request
 * extras and starts an AsyncTask for each start action. The task is kept in a field so that a
 * later cancel action can reach it, and onPostExecute clears that field. Progress and results go
 * back to the caller only through the PendingIntent it supplied, with the status as the result
 * code and the details in the fill-in Intent. A download is saved under a name taken from the
 * header or under a .tmp name, and a .tmp file is renamed by mime type once the copy succeeds.
 */
package com.cyvevo.opds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.cyvevo.opds.model.BookType;
import com.cyvevo.opds.util.StreamUtil;
import com.cyvevo.opds.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class WorkService extends Service {

    /**
     * Values of EXTRA_ACTION; each cancel code is its start code plus one.
     */
    public static final int ACTION_DOWNLOAD = 100;
    public static final int ACTION_DOWNLOAD_CANCEL = 101;
    public static final int ACTION_UNZIP = 200;
    public static final int ACTION_UNZIP_CANCEL = 201;

    /**
     * Sent as the result code of the caller's PendingIntent. PROGRESS comes only from downloads,
     * and CANCEL only from a download that notices cancellation between reads.
     */
    public static final int STATUS_START = 0;
    public static final int STATUS_PROGRESS = 1;
    public static final int STATUS_SUCCESS = 2;
    public static final int STATUS_ERROR = 3;
    public static final int STATUS_CANCEL = 4;


    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_FROM = "from";
    public static final String EXTRA_TO = "to";
    public static final String EXTRA_TO_FILENAME_WITHOUT_EXT = "toFileNameWithoutExt";
    public static final String EXTRA_TO_PATH = "toPath";
    public static final String EXTRA_MIME_TYPE = "mimeType";
    public static final String EXTRA_LOGIN = "login";
    public static final String EXTRA_PASSWORD = "password";
    public static final String EXTRA_PENDING_INTENT = "pendingIntent";
    public static final String EXTRA_ARCHIVE_REMOVE = "archiveRemove";
    
    /**
     * Keys on PROGRESS data. current is the bytes copied so far, cast to int. total is the
     * Content-Length, or -1 when the server gives none.
     */
    public static final String EXTRA_PROGRESS_CURRENT = "current";
    public static final String EXTRA_PROGRESS_TOTAL = "total";
    
    /**
     * Keys on download ERROR data. err_code stays 0 and err_msg stays null unless the HTTP status
     * was not 200.
     */
    public static final String ERR_CODE = "err_code";
    public static final String ERR_MSG = "err_msg";
    public static final String ERR_URL = "err_url";
    public static final String ERR_CONTENT_TYPE = "err_contentType";
    
    private static final String TAG = WorkService.class.getSimpleName();
    /**
     * Set by onStartCommand and cleared by onPostExecute or a cancel action; both run on the main
     * thread.
     */
    private DownloadTask mDownloadTask;
    private UnzipTask mUnzipTask;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A missing action reads as 0, which matches no case, so the service does nothing and just
		// returns.
		int action = intent.getIntExtra(EXTRA_ACTION, 0);
		String from = intent.getStringExtra(EXTRA_FROM);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String toFileNameWithoutExt = intent.getStringExtra(EXTRA_TO_FILENAME_WITHOUT_EXT);
		String mimeType = intent.getStringExtra(EXTRA_MIME_TYPE);
		String login = intent.getStringExtra(EXTRA_LOGIN);
		String password = intent.getStringExtra(EXTRA_PASSWORD);
		PendingIntent pi = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
		boolean isArchiveRemove = intent.getBooleanExtra(EXTRA_ARCHIVE_REMOVE, false);
		
		switch (action) {
			case ACTION_DOWNLOAD:
				// A new download replaces a running one. cancel(false) lets the old task stop at
				// its next isCancelled check. A cancelled AsyncTask runs onCancelled rather than
				// onPostExecute, so the old task will not clear the field that now holds the new
				// one.
				if(mDownloadTask != null){
					mDownloadTask.cancel(false);
				}
				mDownloadTask = new DownloadTask(from, toPath, toFileNameWithoutExt, mimeType, 
						login != null ? login : "", password != null ? password : "", pi);
				mDownloadTask.execute(new Void[0]);
				break;
				
			case ACTION_DOWNLOAD_CANCEL:
				if(mDownloadTask != null){
					// cancel(true) also interrupts the worker thread, so a blocked read may throw,
					// and the task then reports ERROR rather than CANCEL.
					mDownloadTask.cancel(true);
					mDownloadTask = null;
				}
				break;
			
			case ACTION_UNZIP:
				mUnzipTask = new UnzipTask(from, mimeType, pi, isArchiveRemove);
				mUnzipTask.execute(new Void[0]);
				break;
				
			case ACTION_UNZIP_CANCEL:
				if(mUnzipTask != null){
					mUnzipTask.cancel(true);
					mUnzipTask = null;
				}
				break;
		}
		// With START_NOT_STICKY the system does not recreate the service after its process is
		// killed, so work in flight is lost.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	
	/**
	 * The status becomes the result code and data is merged in as the fill-in Intent. A cancelled
	 * PendingIntent is only logged, and the task keeps running.
	 */
	private void sendStatus(final PendingIntent pi, final int status, Intent data){
		try {	
			pi.send(getApplicationContext(), status, data);
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}
	
	private class DownloadTask extends AsyncTask<Void, Void, Void>{

		private String mFromUrl;
		private String mToPath;
		private String mToFileNameWithoutExt;
		private String mMimeType;
		private String mLogin;
		private String mPassword;
		private PendingIntent mPi;
		
		public DownloadTask(String fromUrl, String toPath, String toFileNameWithoutExt, String mimeType, String login, String password, PendingIntent pi) {
			mFromUrl = fromUrl;
			mToPath = toPath;
			mToFileNameWithoutExt = toFileNameWithoutExt;
			mMimeType = mimeType;
			mLogin = login != null ? login : "";
			mPassword = password != null ? password : "";
			mPi = pi;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// START is sent before connecting, so the caller hears about the request even if the
			// connection fails.
			sendStatus(mPi, STATUS_START, new Intent());
	        HttpURLConnection connection = null;
	        InputStream is = null;
	        String toFilePath = null;
	        int errCode = 0;
	        // Stays -1 if connecting fails, and is also -1 from getContentLength when the length
	        // is unknown.
	        int total = -1;
	        String errMessage = null;
	        String contentType = null;
	        try {
	    		
		        connection = StreamUtil.createConnection(mFromUrl);
		        // The Authorization header is added only when the helper returns a non-empty value
		        // for the login and password.
		        String authProp = StreamUtil.getAuthorizationProperty(mLogin, mPassword);
		        if(!TextUtils.isEmpty(authProp)){
		        	connection.setRequestProperty("Authorization", authProp);
		        }
		        connection.setDoInput(true);
		        connection.connect();

                total = connection.getContentLength();
		        
                int responceCode = connection.getResponseCode();
                String responceMessage = connection.getResponseMessage();
                contentType = connection.getContentType();
                
                Log.d(TAG, "DownloadTask::doInBackground"
		        		+" - responceCode: "+responceCode
		        		+" responceMessage: "+responceMessage
		        		+" contentLength: "+total
		        		+" contentType: "+contentType
		        		);
                
                // Any status other than 200, including other 2xx codes, is thrown. The catch below
                // turns it into ERROR data that carries errCode and errMessage.
                if(responceCode != HttpURLConnection.HTTP_OK){
                	errCode = connection.getResponseCode();
                	errMessage = connection.getResponseMessage();
                	throw new IllegalStateException("DownloadTask::doInBackground"
                			+" - errCode: "+errCode
                			+" errMessage: "+errMessage
                			);
                }
                
                //проверяем тип на известный по mimetype компьютору
		        BookType bt = BookType.getByMimeType(contentType);
		        
		        // The response passes if BookType knows its mime type, if no Content-Type was
		        // sent, or if the type mentions zip. For example "application/zip" passes, while
		        // "text/html" fails with err_code 0 and the content type reported.
		        if( bt == null && contentType != null && !contentType.contains("zip")){
		        	throw new IllegalStateException("DownloadTask::doInBackground"
		        			+" - contentType: "+contentType
		        			);
		        }
		        
		        is = connection.getInputStream();
		        
		        // The name is chosen only after the status and type checks pass, so a rejected
		        // response gets no target path.
		        toFilePath = getUniqueFilePathForDownload(connection);
		        InputStream input = new BufferedInputStream(is);
		        OutputStream output = new FileOutputStream(toFilePath); 
		        byte buffer[] = new byte[4096];
		        long current = 0;
		        // download the file
		        int count;
		        // isCancelled is checked only after a successful read, so the chunk read just
		        // before noticing cancellation is dropped and never written.
		        while (true) {
		            count = input.read(buffer);
		            if(count == -1){
		            	break;
		            } else if (isCancelled()) {// on cancel report it and stop reading
		            	sendStatus(mPi, STATUS_CANCEL, new Intent());
		                break;	
		            } else {
		                current += count;
		                sendStatus(mPi, STATUS_PROGRESS, new Intent()
		                		.putExtra(EXTRA_PROGRESS_CURRENT, (int)current)
		                		.putExtra(EXTRA_PROGRESS_TOTAL, total)
		                		);
		                // Progress is sent before the write. If the write fails, the caller gets
		                // ERROR after a progress report that already counted those bytes.
		                output.write(buffer, 0, count);
		            }
		        }
		        // close streams
		        output.flush();
		        output.close();
		        input.close();
		        
	        } catch (Exception e) {
	        	// Any failure lands here, including one caused by an interrupting cancel. The
	        	// partial file is deleted when a path was already chosen; a failure before naming
	        	// leaves toFilePath null.
	        	e.printStackTrace();
				Intent data = new Intent();
				data.putExtra(ERR_CODE, errCode);
				data.putExtra(ERR_MSG, errMessage);
				data.putExtra(ERR_URL, mFromUrl);
				data.putExtra(ERR_CONTENT_TYPE, contentType);
	            sendStatus(mPi, STATUS_ERROR, data);
	            if(toFilePath != null){
	            	new File(toFilePath).delete();//удаляем неполностью загруженный файл
	            }
	            return null;
			} finally {
				// Closes the connection stream even when the copy failed before input.close() was
				// reached.
				if(is != null){
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
	        
	        // A cancel that arrives after the last read still deletes the finished file, and no
	        // CANCEL status is sent.
	        if(!isCancelled()){
	        	// Renaming happens only after a complete copy, so EXTRA_TO carries the final path.
	        	String newFileName = renameFileIfNeeded(toFilePath);
	        	sendStatus(mPi, STATUS_SUCCESS,
	        			new Intent()
	        			.putExtra(EXTRA_FROM, mFromUrl)
	        			.putExtra(EXTRA_TO, newFileName)
	        			.putExtra(EXTRA_MIME_TYPE, mMimeType)
	        			);
	        } else {
	            if(toFilePath != null){
	            	new File(toFilePath).delete();//удаляем неполностью загруженный файл
	            }
	        }
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs only for a task that was not cancelled.
			mDownloadTask = null;
		}

		/**
		 * Пытаемся получить имя файла для закачки 
		 * извлекая его из значения атрибута filename в заголовке Content-Disposition
		 * если это не сделать то возвращается имя файла для закачки созданное из title и ext
		 * Затем по расширению пытаемся прикинуть если файл который нужно закачать - зип или нет
		 * если нет или если не поняли zip или нет, сохраняем как tmp а потом бежим получать mime type
		 * и добавлять его расширение к файлу. такой вот финт ушами.
		 */
		private String getUniqueFilePathForDownload(URLConnection connection) {
			// Only the text after the first '=' in Content-Disposition is used. For example,
			// attachment;filename="My Book.fb2.zip" yields base "My Book" and ext ".fb2.zip", and
			// attachment; filename=a.epub yields "a" and ".epub". Both are passed to
			// generateUniqueDownloadFile under mToPath.
			String toFilePath = null;
			//Content-Disposition:attachment;filename="test.epub"
			String contentDisposition = connection.getHeaderField("Content-Disposition");
			if(contentDisposition != null && contentDisposition.indexOf("=") >= 0){
				try{
					String fileNameFromField = contentDisposition.substring(contentDisposition.indexOf("=")+1);
					//remove quotes
					if(!TextUtils.isEmpty(fileNameFromField) 
							&& (fileNameFromField.startsWith("\"") || fileNameFromField.startsWith("'")) 
							&& (fileNameFromField.endsWith("\"") || fileNameFromField.endsWith("'"))
							){ 
						// Quotes are stripped only when both ends carry one, of either kind.
						fileNameFromField = fileNameFromField.substring(1, fileNameFromField.length() - 1);
					}
					//keep only the file name part
					if(!TextUtils.isEmpty(fileNameFromField)){
						// Backslashes become slashes before getName, so only the last segment is
						// kept. For example "dir\\x.epub" becomes "x.epub", and the saved name has
						// no directory part.
						fileNameFromField = new File(fileNameFromField.replace('\\', '/')).getName();
					}
					
					if(!TextUtils.isEmpty(fileNameFromField)){
						String fileNameWithoutExt = "";
						String ext = "";
						// Checked before the generic dot split so ".fb2.zip" stays one extension
						// instead of base "name.fb2" plus ".zip".
						if(fileNameFromField.toLowerCase(Locale.ENGLISH).endsWith(".fb2.zip")
								){
							fileNameWithoutExt = fileNameFromField.substring(0, 
									fileNameFromField.length() - ".fb2.zip".length()
									);
							ext = ".fb2.zip";
							toFilePath = Util.generateUniqueDownloadFile(mToPath, fileNameWithoutExt, ext, 0).getAbsolutePath();
							//create all parent directories if needed
							new File(toFilePath).getParentFile().mkdirs();
						} else if(fileNameFromField.indexOf(".") >= 0){
							int lastIndexDot = fileNameFromField.lastIndexOf(".");
							fileNameWithoutExt = fileNameFromField.substring(0, lastIndexDot);
							ext = fileNameFromField.substring(lastIndexDot);
							toFilePath = Util.generateUniqueDownloadFile(mToPath, fileNameWithoutExt, ext, 0).getAbsolutePath();
							//create all parent directories if needed
							new File(toFilePath).getParentFile().mkdirs();
						}
					} 
				}catch(NullPointerException npe){
					// Parse failures are only logged, and the fallback name is then used.
					npe.printStackTrace();
				}
				catch (Exception e){
					e.printStackTrace();
				}
			} 
			
			// Fallback example: mToPath "/books" and title "Title" give "/books/Title.tmp", which
			// renameFileIfNeeded later replaces.
			if(TextUtils.isEmpty(toFilePath)){
				//если имя не извлеклось пытаемся бахнуть имя книги (не факт что получится);
				toFilePath = mToPath + "/" + mToFileNameWithoutExt+".tmp";
				//create all parent directories if needed
				new File(toFilePath).getParentFile().mkdirs();
			}
			return toFilePath;
		}
		
		private String renameFileIfNeeded(String filePath){
			// Only .tmp fallback files are renamed; files named from the header keep their names.
			if(filePath != null && filePath.endsWith(".tmp")){
				File f = new File(filePath);
				String dir = f.getParent();
				String fileName = f.getName();
				String fileNameWithoutExt = fileName.substring(0, fileName.length() - ".tmp".length());
				//append extension by mimyType
				BookType bt = BookType.getByMimeType(mMimeType);
				// An unknown type leaves the download under its .tmp name, and that path is what
				// gets reported.
				if(bt == null){
					return filePath;
				}
				// The extension is the lowercased enum constant name, so EPUB gives ".epub".
				// ".zip" is appended when isZippedFile returns true for this path.
				String ext = "."+bt.name().toLowerCase(Locale.ENGLISH);
				if(bt.isZippedFile(filePath)){
					ext += ".zip";
				}
				File newFile = Util.generateUniqueDownloadFile(dir, fileNameWithoutExt, ext, 0);
				File file = new File(filePath);
				file.renameTo(newFile);
				// The path generateUniqueDownloadFile produced is what goes out as EXTRA_TO.
				filePath = newFile.getAbsolutePath();
			}
			return filePath;
		}
	}


	/**
	 * Extracts every entry of one archive next to the archive, then reports the extracted files
	 * whose names match the book type.
	 */
	private class UnzipTask extends AsyncTask<Void, Void, Void>{
		private String zipFilePath;
		private String mimeType;
		private String toDirectory;
		private PendingIntent pi;
		private boolean isArchiveRemove;
		
		public UnzipTask(String zipFile, String zippedMimeType, PendingIntent pi, boolean isArchiveRemove) {
			this.zipFilePath = zipFile;
			this.mimeType = zippedMimeType;
			this.pi = pi;
			toDirectory = new File(zipFile).getParent();
			this.isArchiveRemove = isArchiveRemove;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			sendStatus(pi, STATUS_START, new Intent());
			BookType bookType = BookType.getByMimeType(mimeType);
			File zipFile = new File(zipFilePath);
			// Before anything is read, a missing archive or a null or unknown mime type gives
			// ERROR with empty data.
			if(!zipFile.exists() || mimeType == null || bookType == null){
				sendStatus(pi, STATUS_ERROR, new Intent());
				return null;
			}
			
			ArrayList<String> unzipedFileList = new ArrayList<String>();
			try {
				InputStream is = new FileInputStream(zipFilePath);
				ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
				ZipEntry ze;
				byte[] buffer = new byte[1024];
				int count;

				while((ze = zis.getNextEntry()) != null) 
				{
					String filename = ze.getName();

					// if dir
					if (ze.isDirectory()) 
					{
						// Directory entries go through the same containment check as file entries.
						File fmd = resolveEntryFile(filename);
						fmd.mkdirs();
						continue;
					}
					// create file
					String unzipedFilePath = resolveEntryFile(filename).getPath();
					FileOutputStream fout = new FileOutputStream(unzipedFilePath);
					while ((count = zis.read(buffer)) != -1) 
					{
						fout.write(buffer, 0, count);	
					}
					fout.close();
					zis.closeEntry();
					// Every entry is extracted, but only names ending with the enum name in any
					// case are reported; for example, "book.epub" matches EPUB.
					if(filename.toUpperCase(Locale.ENGLISH).endsWith(bookType.name())){
						unzipedFileList.add(unzipedFilePath);
					}
				}
				zis.close();
			} catch (IOException e) {
				Intent data = new Intent()
				.putExtra(EXTRA_FROM, zipFilePath)
				.putExtra(EXTRA_TO, unzipedFileList.toArray(new String[0]))
				.putExtra(EXTRA_MIME_TYPE, mimeType);
				sendStatus(pi, STATUS_ERROR, data);
				e.printStackTrace();
				return null;
			}
			
			// The archive is removed only after every entry was extracted without error.
			if(isArchiveRemove){
				zipFile.delete();
			}
			String[] to = unzipedFileList.toArray(new String[0]);
			Intent data = new Intent()
			.putExtra(EXTRA_FROM, zipFilePath)
			.putExtra(EXTRA_TO, to)
			.putExtra(EXTRA_MIME_TYPE, mimeType);
			sendStatus(pi, STATUS_SUCCESS, data);
			
			return null;
		}

		/**
		 * Both paths are made canonical, and the target must equal the base or start with the base
		 * plus a separator. For base "/books", "/books/a.epub" passes while "/books2/a.epub"
		 * fails. An entry like "../x.epub" throws, which aborts the whole unzip.
		 */
		private File resolveEntryFile(String entryName) throws IOException {
			File target = new File(toDirectory+"/"+entryName);
			String basePath = new File(String.valueOf(toDirectory)).getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			if(!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)){
				throw new IOException("Zip entry is outside of the target directory: " + entryName);
			}
			return target;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Like the download task, this runs only when the task was not cancelled.
			mUnzipTask = null;
		}
	}
}
