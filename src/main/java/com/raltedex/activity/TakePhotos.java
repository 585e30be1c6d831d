/*
 * Composes and publishes a share: the user picks a category, types up to 140 characters and may
 * attach a photo from the camera or the gallery. Both picture sources leave the attachment in the
 * same file, camera_temp.jpg on external storage; the camera writes it directly, while a gallery
 * pick is re-encoded there as a scaled copy. hasPicture tracks whether an attachment is pending,
 * and AddShareTask reads it together with content and cate_type to choose between a file upload
 * and a plain JSON post. Publishing needs a logged-in user and non-empty text.
 */
package com.raltedex.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.raltedex.gunxueqiu.R;
import com.raltedex.utils.JSONReader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TakePhotos extends BaseActivity {
	//用来保存所保存的照片地址
	private Uri capture_uri;
	/**
	 * Full-size bitmap decoded from the last camera or gallery result; image and selectBitmap hold
	 * its rotated, scaled previews for the camera and gallery paths.
	 */
	private Bitmap pic;
	private Bitmap selectBitmap;
	private Bitmap image;
	private FrameLayout select_menu,take_menu;
	private ImageButton take_close;
	private ImageButton take_photos_imagebutton,album_imagebutton;
	private EditText content_editText;
	private ImageView take_image;
	private Button publish_button,at,doubleJing;
	private String content;
	private Button takephotos_back;
	private int count=0;
	private RadioGroup photos_style;
	private RadioButton usual_picture,my_collocation,my_picture;
	/**
	 * Set only by the radio group listener, so it stays null until the user picks a category.
	 */
	private String cate_type;
	private TextView textcounts;
	/**
	 * Becomes 1 when a camera or gallery request starts and returns to 0 on cancel, on closing the
	 * preview or after a completed upload; AddShareTask attaches the file only while it is 1.
	 */
	private int hasPicture=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.takephotos);
		photos_style=findViewById(R.id.photos_style);
		usual_picture=findViewById(R.id.usual_picture);
		my_collocation=findViewById(R.id.my_collocation);
		my_picture=findViewById(R.id.my_picture);
		photos_style.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {  
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {  
                // Each branch maps the checked button to the server's category string and swaps
                // the drawables by hand so exactly one button looks selected.
                if(checkedId==usual_picture.getId()){  
                	cate_type="default";  
                	usual_picture.setButtonDrawable(R.drawable.radio_button_selected);
                	my_collocation.setButtonDrawable(R.drawable.radio_button_unselected);
                	my_picture.setButtonDrawable(R.drawable.radio_button_unselected);
                }  
                else if(checkedId==my_collocation.getId()){    
                	cate_type="dapei";  
                    usual_picture.setButtonDrawable(R.drawable.radio_button_unselected);
                	my_collocation.setButtonDrawable(R.drawable.radio_button_selected);
                	my_picture.setButtonDrawable(R.drawable.radio_button_unselected);
                }  
                else if(checkedId==my_picture.getId()){    
                	cate_type="look";
                    usual_picture.setButtonDrawable(R.drawable.radio_button_unselected);
                	my_collocation.setButtonDrawable(R.drawable.radio_button_unselected);
                	my_picture.setButtonDrawable(R.drawable.radio_button_selected);
                }    
            }  
        });  
		// 初始化工具图标按钮
		take_image=findViewById(R.id.take_image);
		take_menu=findViewById(R.id.take_menu);
		select_menu=findViewById(R.id.select_menu);
		take_close=findViewById(R.id.take_close);
		take_close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closing the preview goes back to the source-choice menu and drops the bitmaps
				// and the attachment flag, so a later publish sends text only.
				select_menu.setVisibility(View.VISIBLE);
				take_menu.setVisibility(View.GONE);
				selectBitmap=null;
				pic=null;
				hasPicture=0;
				System.gc();
			}
		});
		takephotos_back=findViewById(R.id.takephotos_back);
		takephotos_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		content_editText=findViewById(R.id.content_editText);
		
		
		
		publish_button=findViewById(R.id.publish_button);
		publish_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				  // A user id of 0 sends the user to LoginActivity instead of publishing.
				  if(raltedexApp.getUser_id()==0){
					  Toast.makeText(TakePhotos.this, "请先登录再发表分享", Toast.LENGTH_LONG).show();
						Intent intent=new Intent();
						intent.setClass(TakePhotos.this, LoginActivity.class);
						startActivity(intent);
					  }else{
				    content=content_editText.getText().toString();
					if(!"".equals(content)){
						// The upload starts and the screen closes at once, so the task's outcome
						// reaches the user only as a toast.
						new AddShareTask().execute();
						finish();
					}else{
						Toast.makeText(TakePhotos.this, "请输入发布信息", Toast.LENGTH_LONG).show();
					}
				  }
			}
		});
		//拍照
		take_photos_imagebutton=findViewById(R.id.take_photos_imagebutton);
		take_photos_imagebutton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The flag is set before the camera opens; onActivityResult sets it back to 0 if
				// the user cancels.
				hasPicture=1;
				startCamera();
			}
		});
		//相册
				album_imagebutton=findViewById(R.id.album_imagebutton);
				album_imagebutton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						hasPicture=1;
						startSelectPic();
					}
				});
		
		at=findViewById(R.id.at);
		at.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Inserts at the selection start, so any selected text stays in place after the
				// inserted character.
				Editable eb=content_editText.getEditableText();
				int startPosition = content_editText.getSelectionStart();
				eb.insert(startPosition, "@");
			}
		});
		
		doubleJing=findViewById(R.id.doubleJing);
		doubleJing.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Editable eb=content_editText.getEditableText();
				int startPosition = content_editText.getSelectionStart();
				eb.insert(startPosition, "##");
			}
		});
		
		textcounts=findViewById(R.id.textcounts);
		
		content_editText.addTextChangedListener(new TextWatcher() {
			
			
			private int selectionStart;
			private int selectionEnd;
			private CharSequence temp;
			// num is the 140-character limit; the counter shows what remains, so 135 characters
			// show 5.
			private int num = 140;
			
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				temp = s;
			}
			
			@Override
	        public void beforeTextChanged(CharSequence s, int start,
	                int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				int number = num - s.length();
	            textcounts.setText("" + number);
	            selectionStart = content_editText.getSelectionStart();
	            selectionEnd = content_editText.getSelectionEnd();
	            // Over the limit, the text from one before the cursor up to the selection end is
	            // deleted, and the shortened text is written back; setText fires this watcher
	            // again with the shorter text.
	            if (temp.length() > num) {
	                s.delete(selectionStart - 1, selectionEnd);
	                int tempSelection = selectionStart;
	                content_editText.setText(s);
	                content_editText.setSelection(tempSelection);
	            }
			}
		});
		
		
	}
	private void startSelectPic(){
		Intent intent = new Intent(); 
        /* 开启Pictures画面Type设定为image */ 
        intent.setType("image/*"); 
        /* 使用Intent.ACTION_GET_CONTENT这个Action */ 
        intent.setAction(Intent.ACTION_GET_CONTENT);  
        /* 取得相片后返回本画面 */ 
        startActivityForResult(intent, 1); 
	}
	private void startCamera(){
		  try {
		            //启动MediaStore拍照应用程序
		               Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		               // Every capture reuses this one file, overwriting it, and AddShareTask
		               // later uploads it from the same path.
		               File file=new File(Environment.getExternalStorageDirectory().getPath(),"camera_temp.jpg");
		               capture_uri=Uri.fromFile(file);
		               //指定照片保存路径（SD卡），camera_temp.jpg为一个临时文件，每次拍照后这个图片都会被替换
		               intent.putExtra(MediaStore.EXTRA_OUTPUT,capture_uri);
		               startActivityForResult(intent,0); 
		       } catch (Exception e) {
		              e.printStackTrace();
		       }
	    }
		@Override
	       protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		    	// Cancelling either request clears the attachment flag before the branch for the
		    	// request code runs.
		    	if(resultCode==RESULT_CANCELED) hasPicture=0;
		    	if(requestCode==0){
		    		if(resultCode != RESULT_CANCELED) {
		               // The camera result is read from the file given as EXTRA_OUTPUT, not from
		               // the returned intent.
		               pic = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().getPath()+"/camera_temp.jpg");
		               Matrix m = new Matrix(); 
		               // Landscape images are turned 90 degrees and then scaled to a tenth per
		               // side, so 4000x3000 becomes a 300x400 preview; the file on disk keeps the
		               // full-size capture.
		               if(pic.getWidth()>pic.getHeight()){
		            	   m.postRotate(90);
		               } 
		               m.postScale(0.1f, 0.1f); 
		               image  = Bitmap.createBitmap(pic, 0, 0, pic.getWidth(), pic.getHeight(), m, true);
				    	if(image==null){
				              take_image.setImageResource(R.drawable.nopic);
				              take_menu.setVisibility(View.GONE);
				    		  select_menu.setVisibility(View.VISIBLE);
				    	}else{
				    		  select_menu.setVisibility(View.GONE);
				    		  take_menu.setVisibility(View.VISIBLE);
					    	  take_image.setImageBitmap(image);
				    	}
		             }
		    	}else{
		        	if(resultCode == RESULT_OK){ 
		        	     Uri uri = data.getData(); 
		                 try { 
		                         InputStream in = getContentResolver().openInputStream(uri);
		                         pic = BitmapFactory.decodeStream(in);
		                         in.close();
		                         System.out.println(pic.getHeight()+"_"+pic.getWidth()); 
		                         Matrix m = new Matrix(); 
		                         // Same rotate-and-scale as the camera path, so a 3000x4000
		                         // gallery image gives a 300x400 bitmap.
		                         if(pic.getWidth()>pic.getHeight()){
				            	   m.postRotate(90);
				               } 
		                         m.postScale(0.1f, 0.1f);  
		                         selectBitmap  = Bitmap.createBitmap(pic, 0, 0, pic.getWidth(), pic.getHeight(), m, true);
		                         if(selectBitmap==null){
 				                      take_image.setImageResource(R.drawable.nopic);
 					                  take_menu.setVisibility(View.GONE);
 					                  select_menu.setVisibility(View.VISIBLE);
 					            }else{
 					            	  take_image.setImageBitmap(selectBitmap);
 					            	  select_menu.setVisibility(View.GONE);
						    		  take_menu.setVisibility(View.VISIBLE);
 					            }
		                        
		                         try { 
		                                 // 简单的将bitmap对象保存到文件
		                                 File savefile = new File(Environment.getExternalStorageDirectory().getPath()+"/camera_temp.jpg");
		                                 OutputStream stream=new FileOutputStream(savefile); 
		                                 BufferedOutputStream bos = new BufferedOutputStream(stream);
		                                 if (selectBitmap != null) {
		                                     selectBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		                                     bos.flush();
		                                     bos.close();
		                                 } 
		                                 stream.close();    
		                         } catch (Exception e) {
		                                 Toast.makeText(TakePhotos.this, "图片保存失败", Toast.LENGTH_LONG).show();  
		                         } 
		                 } catch (Exception e) { 
		                         Toast.makeText(TakePhotos.this, "图片保存失败", Toast.LENGTH_LONG).show();  
		                 } 
		        	}else {
		        		// A cancelled or failed gallery pick returns to the source-choice menu.
		        		take_menu.setVisibility(View.GONE);
	    		        select_menu.setVisibility(View.VISIBLE);
		        	}
		        }
		    	
	     }
		@Override
		protected void onDestroy() {
			super.onDestroy();
			// Drops the bitmap references when the screen is destroyed.
			selectBitmap=null;
			image=null;
			pic=null;
			System.gc();
		}
	/**
	 * Sends the share in the background, reading content, cate_type and hasPicture from the
	 * activity, and reports the server's info text as a toast.
	 */
	public class AddShareTask extends AsyncTask<Integer,Void,Integer>{
		private JSONObject jsonObject;
		private int returnResult;
		private String info;
		private static final int STATE_FINISH = 1;//正常完成
		private static final int STATE_ERROR = 0;//异常
		private static final int STATE_FAIL = -1;//失败
		@Override
		protected Integer doInBackground(Integer... params) {
			JSONObject req = new JSONObject();
			try {
				// 根据POST参数构造json对象
			    req.put("act", "addshare");
				   // Credentials come from the app object on every publish rather than being
				   // stored in this screen.
				   req.put("pwd", raltedexApp.getUser_pwd());
				   req.put("content", content);
				   req.put("email", raltedexApp.getEmail());
				   req.put("source", "来自Android客户端");
				   req.put("cate_type", cate_type);
				// With an attachment, the fixed camera_temp.jpg is sent under the key image_1;
				// without one, only the JSON body is posted.
				if (hasPicture==1) {
					// 带文件上传
					ArrayList<Map<String, String>> fileList = new ArrayList<Map<String, String>>();
					Map<String, String> fileItem = new HashMap<String, String>();
					// 上传
					fileItem.put("key", "image_1");
					fileItem.put("file", Environment.getExternalStorageDirectory().getPath()+"/camera_temp.jpg");
					fileList.add(fileItem);

					jsonObject = JSONReader.sendFile(getApplicationContext(),
							raltedexApp.getConfig().getProperty("server_url"),
							req.toString(), fileList);
				} else {
					jsonObject = JSONReader.readJSON(getApplicationContext(),
							raltedexApp.getConfig().getProperty("server_url"), req.toString(),
							true);
				}
				
				// Any exception, including a null response or a missing return or info key, skips
				// to STATE_ERROR.
				returnResult = jsonObject.getInt("return");
				info = jsonObject.getString("info");
				
				
				return STATE_FINISH;
			
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			return STATE_ERROR;
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				if (result == null) {// 网络异常
					Toast.makeText(getApplicationContext(), R.string.net_error,
							Toast.LENGTH_LONG).show();
				} else {

					switch (result) {
					case STATE_FINISH:// 正常完成
						// Both outcomes show the server's info text; returnResult only separates
						// success (1) from other codes.
						if (returnResult == 1) {
							Toast.makeText(TakePhotos.this, info, Toast.LENGTH_SHORT).show();
						} else {// 错误处理
							Toast.makeText(TakePhotos.this, info, Toast.LENGTH_SHORT).show();
						}
						// The attachment flag is cleared only after a response has been parsed.
						hasPicture=0;
						break;
					case STATE_FAIL:// 处理过程发生错误
						Toast.makeText(getApplicationContext(), "处理过程发生错误!",
								Toast.LENGTH_LONG).show();
						break;
					case STATE_ERROR:
						Toast.makeText(getApplicationContext(), "处理过程发生错误!",
								Toast.LENGTH_LONG).show();
						break;
					default:
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
}
