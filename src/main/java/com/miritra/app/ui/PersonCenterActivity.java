/*
 * Shows the signed-in user's profile screen: init wires the back button and each menu row to a
 * UIHelper screen, then loads the nickname and avatar from the server using DataCache.token.
 * Tapping the name opens an input dialog. The confirmed text is sent as the new nickname and is
 * shown in place once the server replies with state "success". Tapping the avatar opens a JPEG
 * picker. onActivityResult encodes the chosen image as Base64 and uploads it, then registers the
 * returned relative URL as the head picture, and reloads the avatar with Picasso only after both
 * requests succeed. The wait dialog opened after a successful pick is closed in the callbacks of
 * that request chain.
 */
package com.miritra.app.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miritra.app.DataCache;
import com.miritra.app.AppConfig;
import com.miritra.app.R;
import com.miritra.app.base.BaseActivity;
import com.miritra.app.remote.ChApi;
import com.miritra.app.util.DialogUtils;
import com.miritra.app.util.ImageUtils;
import com.miritra.app.widget.AvatarView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonCenterActivity extends BaseActivity{
	
	private final String TAG = PersonCenterActivity.class.getSimpleName();
	RelativeLayout rl_long_persong = null;
	RelativeLayout rl_like = null;
	RelativeLayout rl_settings = null;
	RelativeLayout rl_about = null;
	RelativeLayout rl_suggestion = null;
	RelativeLayout rl_user_center = null;
	RelativeLayout rl_join = null;
	RelativeLayout rl_order = null;
	AvatarView iv_avatar_person = null;
	TextView tv_name = null;
	ImageView img_user_level = null;
	/**
	 * Request codes for startActivityForResult. The two picker branches differ only in which of
	 * these they pass, and onActivityResult handles both the same way.
	 */
	private int SELECT_PIC_KITKAT = 0;
	private int SELECT_PIC = 1;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_person_center;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		
		ImageButton btn_actionbar_back = (ImageButton)findViewById(R.id.btn_back);
		btn_actionbar_back.setVisibility(View.VISIBLE);
		TextView tv_actionbar_title = (TextView)findViewById(R.id.tv_actionbar_title);
		tv_actionbar_title.setText(getResources().getString(R.string.person_center_actionbar_title));
		btn_actionbar_back.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				finish();
			}
		
		});
		rl_long_persong = (RelativeLayout)findViewById(R.id.rl_long_persong);
		rl_like = (RelativeLayout)findViewById(R.id.rl_like);
		rl_settings = (RelativeLayout)findViewById(R.id.rl_settings);
		rl_about = (RelativeLayout)findViewById(R.id.rl_about);
		rl_suggestion = (RelativeLayout)findViewById(R.id.rl_suggestion);
		rl_user_center = (RelativeLayout)findViewById(R.id.rl_user_center);
		rl_join = (RelativeLayout)findViewById(R.id.rl_join);
		rl_order  = (RelativeLayout)findViewById(R.id.rl_order);
		iv_avatar_person = (AvatarView)findViewById(R.id.iv_avatar_person);
		img_user_level = (ImageView)findViewById(R.id.img_user_level);
		tv_name = (TextView)findViewById(R.id.tv_name);
		tv_name.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				final EditText editText = new EditText(PersonCenterActivity.this);  
				// The dialog's only content is this EditText. Its text is read when the positive
				// button is clicked, so whatever is typed then, including an empty string, is
				// sent.
				new AlertDialog.Builder(PersonCenterActivity.this).setTitle("请输入").setIcon(android.R.drawable.ic_dialog_info).setView(editText).setPositiveButton("确定", new DialogInterface.OnClickListener() {  
				@Override  
				public void onClick(DialogInterface dialog, int which) {
					try {
						// name is final so the response handler can write the exact submitted
						// value into tv_name after the server accepts it.
						final String name = editText.getText().toString();
						ChApi.updateNickName(DataCache.token,name, new AsyncHttpResponseHandler(){

							@Override
							public void onFailure(int arg0, Header[] arg1,
									byte[] arg2, Throwable err) {
								DialogUtils.toast(getApplicationContext(),err.getMessage());
							}

							@Override
							public void onSuccess(int arg0, Header[] arg1,
									byte[] resData) {
								try {
									JSONObject obj = new JSONObject(new String(resData));
									// Replies carry a "state" field, and any value other than
									// "success" is treated as an error whose "error_message" is
									// toasted. getString throws JSONException when a key is
									// absent, which ends in the catch below with no toast.
									if(obj.getString("state").equals("success")){
										DialogUtils.toast(getApplicationContext(),"修改成功");
										tv_name.setText(name);
									}else{
										DialogUtils.toast(getApplicationContext(),obj.getString("error_message"));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}  
				}  
				}).setNegativeButton("取消", null).show();  
			}
			
		});
		
		rl_long_persong.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				UIHelper.showLongPersonActivity(getApplicationContext(),true);
			}
		
		});
		rl_like.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				UIHelper.showLikeActivity(getApplicationContext());
			}
		
		});
		rl_settings.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				UIHelper.showSettingsActivity(getApplicationContext());
			}
		
		});
		rl_about.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				UIHelper.showAboutActivity(getApplicationContext());
			}
		
		});
		rl_suggestion.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				UIHelper.showOpinionActivity(getApplicationContext());
			}
		
		});
		
		iv_avatar_person.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				
				Intent intent;
				// Both branches build the same ACTION_GET_CONTENT intent for openable image/jpeg
				// content. Only the request code differs: SELECT_PIC below API 19,
				// SELECT_PIC_KITKAT from API 19 on.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
	                intent = new Intent(Intent.ACTION_GET_CONTENT);  
	                intent.addCategory(Intent.CATEGORY_OPENABLE);
	                intent.setType("image/jpeg"); 
	                startActivityForResult(intent, SELECT_PIC);
				} else {  
	                intent = new Intent(Intent.ACTION_GET_CONTENT);
	                intent.addCategory(Intent.CATEGORY_OPENABLE);
	                intent.setType("image/jpeg"); 
	                startActivityForResult(intent, SELECT_PIC_KITKAT);
				}
				
			}
		});
		
		rl_join.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				UIHelper.showJoinActivity(getApplicationContext());
			}
		
		});
		rl_order.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				UIHelper.showOrderActivity(getApplicationContext());
			}
		
		});
		initDatas();
	}
	/**
	 * Fetches the profile for the cached token and fills in the name and avatar. Network failures
	 * are ignored, so the views keep whatever the layout gave them.
	 */
	private void initDatas(){
		ChApi.getUserInfo(DataCache.token, new AsyncHttpResponseHandler(){
			
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
			}

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] resData) {
				try {
					JSONObject resJSON = new JSONObject(new String(resData));
					if(resJSON.getString("state").equals("success")){
						// The value is discarded, but getString still throws when "level" is
						// missing, and that skips the name and avatar updates below.
						resJSON.getString("level");
						String name = resJSON.getString("nick_name");
						// The server returns a relative photo path. Prefixing DEFAULT_IMAGE_PATH
						// gives the URL Picasso loads, and the campsite drawable is shown if that
						// load fails.
						String headUrl = AppConfig.DEFAULT_IMAGE_PATH+resJSON.getString("photo");
						Picasso pic = Picasso.with(getApplicationContext());
						RequestCreator rc = pic.load(headUrl);
						rc.error(R.drawable.campsite);
						rc.into(iv_avatar_person);
						// A JSON null in nick_name comes back from getString as the text "null",
						// and that text is replaced with "no name".
						tv_name.setText(name.equals("null")?"no name":name);
					}else{
						DialogUtils.toast(getApplicationContext(),resJSON.getString("error_message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any OK result starts the upload chain, whatever the request code. A cancelled picker
		// skips both the upload and the wait dialog.
		if           (resultCode == RESULT_OK){ 
            Uri uri = data.getData();  
            // SelectPicUtils resolves the content Uri to a file path. ImageUtils reads that file
            // and encodes it as Base64 for the upload body.
            String path = SelectPicUtils.getPath(getApplicationContext(), uri);
            String picBase64 = ImageUtils.picToBase64String(path);
            try {
				ChApi.uploadPic(getApplicationContext(), DataCache.token, "IMAGENAME", picBase64, new AsyncHttpResponseHandler(){
				

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable err) {
						hideWaitDialog();
						DialogUtils.toast(getApplicationContext(),err.getMessage());
					}

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] resData) {
						try {
							JSONObject resJSON = new JSONObject(new String(resData));
							if(resJSON.getString("state").equals("success")){
								final String url = AppConfig.DEFAULT_IMAGE_PATH+resJSON.getString("url");
								// The second request stores the relative "url" from the upload
								// reply as the head picture. The prefixed form held in url is used
								// only to reload the avatar locally after this request succeeds.
								ChApi.updateHeadPic(DataCache.token, resJSON.getString("url"), new AsyncHttpResponseHandler(){

									@Override
									public void onFailure(int arg0, Header[] arg1,
											byte[] arg2, Throwable err) {
										hideWaitDialog();
										DialogUtils.toast(getApplicationContext(),err.getMessage());
									}

									@Override
									public void onSuccess(int arg0, Header[] arg1,
											byte[] resData) {
										try {
											JSONObject resJSON = new JSONObject(new String(resData));
											if(resJSON.getString("state").equals("success")){
												DialogUtils.toast(getApplicationContext(), "头像上传成功");
												Picasso pic = Picasso.with(getApplicationContext());
												RequestCreator rc = pic.load(url);
												rc.error(R.drawable.campsite);
												rc.into(iv_avatar_person);
											}else{
												DialogUtils.toast(getApplicationContext(), "头像上传失败");
											}
											// hideWaitDialog is called on each way out of this
											// chain: either failure handler, a non-success state
											// at either step, or a JSON parse error.
											hideWaitDialog();
										} catch (JSONException e) {
											hideWaitDialog();
											e.printStackTrace();
										}
									}
									
								});
							}else{
								hideWaitDialog();
								DialogUtils.toast(getApplicationContext(), "头像上传失败");
							}
						} catch (JSONException e) {
							hideWaitDialog();
							e.printStackTrace();
						}
					}
					
				});
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    }
	    super.onActivityResult(requestCode, resultCode, data); 
	    if (resultCode == RESULT_OK) {
	    	// The dialog is shown after the upload request has been issued. The response callbacks
	    	// above are the ones that hide it.
	    	showWaitDialog();
	    }
	}
	
	
	/**
	 * Maps a picked image's Uri to a file path by reading the MediaStore DATA column of the first
	 * matching row. It returns null early for Samsung gallery Uris, and otherwise returns whatever
	 * path the query yields.
	 */
	@SuppressLint("NewApi")
	public static String selectImage(Context context, Intent data){
		
		Uri selectedImage = data.getData();
	    String[] filePathColumn = { MediaStore.Images.Media.DATA };
	    String picturePath = null;
	    
	    if(selectedImage != null){
	    	String uriStr = selectedImage.toString();
		    String path = uriStr.substring(10, uriStr.length());
		    
		    // Samsung gallery URIs are not resolved here
		    if (path.startsWith("com.sec.android.gallery3d")) {
		    	return picturePath;
		    }
	    }
	   
	    // Only the first row is read. The finally block closes the cursor even when reading the
	    // column throws.
	    Cursor cursor = context.getContentResolver().query(selectedImage,
	            filePathColumn, null, null, null);
	    try {
	    	cursor.moveToFirst();
	    	int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	    	picturePath = cursor.getString(columnIndex);
	    } finally {
	    	cursor.close();
	    }

	    return picturePath;
	}
}
