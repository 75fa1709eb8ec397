/*
 * Shows a file preview screen that either downloads a remote file and copies it into
 * Constant.APP_FILE, or takes a local file path directly. In both cases it then offers buttons to
 * open the file or browse its folder. onCreate binds the views, then setdate reads the intent
 * extras and either starts download or sets filepath at once. The download callbacks switch the
 * progress bar, the error panel and the two buttons, and they record in isFileexists whether a
 * local copy was made. The back arrow and the Back key both broadcast a chat-refresh action before
 * finishing.
 */
package com.mirevik.chat.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirevik.chat.R;
import com.mirevik.chat.common.Constant;
import com.mirevik.chat.common.FileUtils;
import com.mirevik.im.remotecall.DownloadFileCallback;
import com.mirevik.im.remotecall.ServiceCall;

import java.io.File;

/**
 * 文件结果界面
 */

public class OpenfileActivity extends Activity implements View.OnClickListener {
	private ImageView img_haed;
	private TextView filename;
	private Button openfile;
	private Button openfilecatalog;
	/**
	 * Local file that both open buttons act on. setdate sets it for a local file, or the
	 * download's finish callback sets it after the copy is saved.
	 */
	private File filepath;
	private String remotePath;
	private String fileName;
	/**
	 * Set true in finish and false on any failure. While it is false, download starts the remote
	 * transfer; once true, download only checks for APP_FILE/fileName on disk.
	 */
	private boolean isFileexists = false;
	private RelativeLayout dl_error;
	private android.widget.ImageView iv_back;
	private ProgressBar downloadfile;
	private TextView tv_title;
	private boolean isFile;
	private android.widget.Button bt;
	private TextView error_txt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.openfile);
		initview();
		// Must run after initview, because setdate writes into the views that initview looks up.
		setdate();
	}

	private void initview() {
		iv_back = (ImageView) this.findViewById(R.id.iv_back);
		tv_title = (TextView) this.findViewById(R.id.tv_title);
		img_haed = (ImageView) this.findViewById(R.id.img_file_th);
		filename = (TextView) this.findViewById(R.id.filename);
		openfile = (Button) this.findViewById(R.id.openfile);
		openfilecatalog = (Button) this.findViewById(R.id.openfilecatalog);
		downloadfile = (ProgressBar) this.findViewById(R.id.downloadfile);
		dl_error = (RelativeLayout) this.findViewById(R.id.dl_error);
		tv_title.setText("文件预览");
		iv_back.setOnClickListener(this);
		openfile.setOnClickListener(this);
		openfilecatalog.setOnClickListener(this);
	}

	/**
	 * Reads the "IsFile" extra. When it is false, the file at "pa" is downloaded first. When it is
	 * true, "pa" is the local file and the open buttons are shown at once without a download.
	 */
	private void setdate() {
		isFile = getIntent().getBooleanExtra("IsFile", false);
		remotePath = this.getIntent().getStringExtra("pa");
		fileName = this.getIntent().getStringExtra("ab");
		filename.setText(fileName);
		if (!isFile) {
			download();
		} else {
			filepath = new File(remotePath);
			downloadfile.setVisibility(View.GONE);
			dl_error.setVisibility(View.GONE);
			openfile.setVisibility(View.VISIBLE);
			openfilecatalog.setVisibility(View.VISIBLE);
		}
	}

	private void download() {
		// The remote download runs only while no local copy is recorded. The else branch reveals
		// the buttons if a file named by the "ab" extra exists under APP_FILE, and otherwise
		// clears the flag.
		if (isFileexists == false) {
			ServiceCall.asyncDownloadFile(remotePath, 0, new DownloadFileCallback() {
				@Override
				public void progress(String path, int total, int current) {
					downloadfile.setVisibility(View.VISIBLE);
					int percent=0;
					// current is widened to long before multiplying by 100 so large byte counts do
					// not overflow int. For example, current 30,000,000 of total 60,000,000 gives
					// 3,000,000,000 / 60,000,000 = 50.
					percent=(int) ((long) current * 100 / total);
					downloadfile.setProgress(percent);
					dl_error.setVisibility(View.GONE);
					openfile.setVisibility(View.GONE);
					openfilecatalog.setVisibility(View.GONE);
				}

				@Override
				public void finish(String remotePath, File file) {
					try {
						// The flag and buttons are set before the file is copied. An exception
						// from reading or saving resets them and shows the error, and filepath is
						// assigned only when the save returns.
						isFileexists = true;
						dl_error.setVisibility(View.GONE);
						downloadfile.setVisibility(View.GONE);
						openfile.setVisibility(View.VISIBLE);
						openfilecatalog.setVisibility(View.VISIBLE);
						// The whole downloaded file is read into memory and written under
						// APP_FILE, named after the last part of the remote path rather than the
						// "ab" extra.
						String name = FileUtils.getNameWithExtension(remotePath);
						byte[] data = FileUtils.File2byte(file);
						filepath = FileUtils.saveFile(data, Constant.APP_FILE, name);
					} catch (Exception e) {
						e.printStackTrace();
						isFileexists = false;
						dl_error.setVisibility(View.VISIBLE);
						openfile.setVisibility(View.GONE);
						openfilecatalog.setVisibility(View.GONE);
					}

				}

				@Override
				public void failed(String path, int errorCode) {
					// A failed transfer hides the progress bar and buttons and shows the error
					// panel, so nothing can be opened.
					isFileexists = false;
					dl_error.setVisibility(View.VISIBLE);
					downloadfile.setVisibility(View.GONE);
					openfile.setVisibility(View.GONE);
					openfilecatalog.setVisibility(View.GONE);
				}
			});
		} else {
				String fissPath = Constant.APP_FILE + "/" + fileName;
				File file = new File(fissPath);
				if (file.exists()) {
					dl_error.setVisibility(View.GONE);
					downloadfile.setVisibility(View.GONE);
					openfile.setVisibility(View.VISIBLE);
					openfilecatalog.setVisibility(View.VISIBLE);
				} else {
					isFileexists = false;
				}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The Back key broadcasts the same refresh action as the back arrow and finishes.
			// super.onKeyDown still runs afterwards.
			Intent intent = new Intent("com.mirevik.im.ACTION_REFRESH_CHATACTIVITY");
			this.sendBroadcast(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			Intent intent = new Intent("com.mirevik.im.ACTION_REFRESH_CHATACTIVITY");
			this.sendBroadcast(intent);
			finish();
			break;
		case R.id.openfile:
			// Uses the filepath set when the download finished, or the own file at "pa".
			Intent openfile = FileUtils.openFile(new File(filepath.getPath()));
			startActivity(openfile);
			break;
		case R.id.openfilecatalog:
			// Opens a content picker pointed at the file's parent directory, accepting any MIME
			// type and limited to openable items.
			File parentFile = new File(filepath.getParentFile().getAbsolutePath());
			Intent intent2 = new Intent(Intent.ACTION_GET_CONTENT);
	    	intent2.setDataAndType(Uri.fromFile(parentFile), "*/*");
	    	intent2.addCategory(Intent.CATEGORY_OPENABLE);
			startActivity(intent2);
			break;
		default:
			break;
		}
	}
}
