/*
 * Lets the user supply four verification photos (driver's licence, truck front, vehicle licence
 * front page and copy page), shows those already on the server, and uploads replacements. Each
 * slot index 0–3 doubles as the request code for the camera or gallery intent, and
 * onActivityResult stores the chosen path in imageurl and a sampled preview in the slot's view. On
 * submit, server copies of replaced slots are deleted first, then Base64DataTask shrinks and
 * encodes the new files, and Upload sends one request per photo while DoUserRzResult counts the
 * replies. Server ids and paths come from PhotoResponse, which runs on create and again when the
 * result screen returns 100.
 */
package com.dalmenia.logistics.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.dalmenia.logistics.BaseActivity;
import com.dalmenia.logistics.BaseApp;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.ResultCallBack;
import com.dalmenia.logistics.util.CountSp;
import com.dalmenia.logistics.util.DataSp;
import com.dalmenia.logistics.util.FileUtil;
import com.dalmenia.logistics.util.HttpUtil;
import com.dalmenia.logistics.util.LoadKeyTask;
import com.dalmenia.logistics.util.StringUtil;
import com.dalmenia.logistics.util.SyncImageLoad;
import com.dalmenia.logistics.util.TipUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRzActivity extends BaseActivity {
	  @ViewInject(R.id.title_tv)
	   private TextView title_tv;
	  @ViewInject(R.id.tiptext_tv)
	   private TextView tiptext_tv;
	  @ViewInject(R.id.driver_btn)
	   private ImageView driver_btn;
	  @ViewInject(R.id.truck_btn)
 	   private ImageView truck_btn;
	  @ViewInject(R.id.runface_btn)
	   private ImageView runface_btn;
	  @ViewInject(R.id.runcopy_btn)
	   private ImageView runcopy_btn;
	  @ViewInject(R.id.userrz_btn)
	   private Button userrz_btn;
	  @ViewInject(R.id.rzstate_iv)
	   private ImageView rzstate_iv;
	private Context context=this;
	private int state=0;//0为未提交认证，1为已提交认证
	/**
	 * Base64 JPEG text for slots 0–3, written by Base64DataTask off the main thread and read by
	 * Upload; an empty string means that slot sends nothing.
	 */
	private String bitmap1Base64= "";
	private String bitmap2Base64= "";
	private String bitmap3Base64= "";
	private  String bitmap4Base64= "";
	/**
	 * Target file of the most recent camera intent; only one path is kept, so SetPictureImage
	 * assigns it to whichever slot the camera result names.
	 */
	String imagefileurl= "";
	/**
	 * Local file path picked for each slot since the last finished batch; "" means the slot keeps
	 * its server photo. Index order matches picType 4–7.
	 */
	String[] imageurl=new String[]{"","","",""};
	/**
	 * Server ids of the photos loaded by EgcPhotoSuccess, used to build the delete request for
	 * replaced slots.
	 */
	String[] imageid=new String[]{"","","",""};
	/**
	 * Server picture paths per slot; a non-empty entry means the server already holds a photo for
	 * that slot.
	 */
	String[] urls=new String[]{"","","",""};
	String picName;

	private boolean isEdit=false;
	/**
	 * Set by the source dialog before an intent is launched and read in onActivityResult, because
	 * the request code only carries the slot.
	 */
	private boolean isCamera=false;
	/**
	 * Shared by Base64DataTask and DoUserRzResult; EndUpload dismisses it and sets it to null so
	 * the next batch builds a fresh one.
	 */
	private ProgressDialog progressDialog=null;
	/**
	 * The slot index passed to ShowMenu is 0 driver's licence, 1 truck front, 2 vehicle licence
	 * front page, 3 its copy page; the same number comes back as the request code.
	 */
	@OnClick(R.id.driver_btn)
 	public void driverBtnClick(View view){
		ShowMenu(0);	

	}
	@OnClick(R.id.truck_btn)
 	public void truckBtnClick(View view){
		ShowMenu(1);	

	}
	@OnClick(R.id.runface_btn)
 	public void runfaceBtnClick(View view){
		ShowMenu(2);	

	}
	@OnClick(R.id.runcopy_btn)
 	public void runcopyBtnClick(View view){
		ShowMenu(3);	

	}
	@OnClick(R.id.userrz_btn)
 	public void userrzBtnClick(View view){
		Response();	

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userrz_activity);
		
		BaseApp.addActivity(this);
		
		String filedir = Environment.getExternalStorageDirectory()+"/EPH";
		File f = new File(filedir);		
		if(!f.exists())f.mkdir();
		// Views must be injected before initView and any callback touch them, since the annotated
		// fields stay null until then.
		ViewUtils.inject(this);
		initView();
		// Fetches the photos already on the server; an exception while building or sending the
		// request becomes a toast instead of closing the screen.
		try {
			PhotoResponse(true);
		} catch (Exception e) {
			Toast.makeText(context, "读取照片失败", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 设置字体的颜色
	 * @param longname
	 *                全部的字体
	 * @param shortname
	 *                 需要变色的字体
	 * @return
	 */
	public SpannableString TipText(String longname , String shortname ){
		// Only the first occurrence of shortname is coloured; when it is absent indexOf gives -1
		// and the text comes back without a span. In initView the parenthesised phrase about clear
		// photos turns red.
		SpannableString ss=new SpannableString(longname);
		int start=longname.indexOf(shortname);
		int end=start+shortname.length();
		if(start > -1){
			ss.setSpan(new ForegroundColorSpan(Color.RED), start, end, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return ss;
	}
	
	private void initView(){
		tiptext_tv.setText(TipText("完善认证有助于您找到更多更优质的货源(上传照片清晰)","上传照片清晰"));
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The stored review status is reloaded each time the screen comes back, so the badge and
		// button follow any change made elsewhere.
		DataSp userSp = DataSp.getInstance();
		 userSp.load(context);
		String strEdit=userSp.getImgCheckStatus();
		
		String status=userSp.getImgCheckStatus();
		// Approved, under review and rejected each get their own badge; any other value, an empty
		// one included, shows the unverified badge.
		if(status.equals("已通过")){
			rzstate_iv.setImageResource(R.drawable.rzstate_yrz);
		}else if(status.equals("审核中")){
			rzstate_iv.setImageResource(R.drawable.rzstate_shz);
		}else if(status.equals("未通过")){
			rzstate_iv.setImageResource(R.drawable.rzstate_wtg);
		}else{
			rzstate_iv.setImageResource(R.drawable.rzstate_wrz);
		}
		
		

		// Approved hides the submit button, under review relabels it as re-certify, and every
		// other status offers apply.
		if(strEdit.equals("已通过")){
			userrz_btn.setVisibility(View.GONE);
		}else if(strEdit.equals("审核中")){
			userrz_btn.setVisibility(View.VISIBLE);
			userrz_btn.setText("重新认证");
		}else{
			userrz_btn.setVisibility(View.VISIBLE);
			userrz_btn.setText("申请认证");
		}
		
	}

	/**
	 * 响应提交按钮业务数据
	 */
	private void Response(){
		
		// A slot counts as filled when its view holds any drawable, either a downloaded server
		// photo or a local pick, so four server photos pass all of these checks.
		if(driver_btn.getDrawable()==null){
			Toast.makeText(context, "请选择或拍摄驾驶证正页图片", Toast.LENGTH_SHORT).show();
		}else if(truck_btn.getDrawable()==null){
			Toast.makeText(context, "请选择或拍摄车辆正面图片", Toast.LENGTH_SHORT).show();
		}else if(runface_btn.getDrawable()==null){
			Toast.makeText(context, "请选择或拍摄行驶证正页图片", Toast.LENGTH_SHORT).show();
		}else if(runcopy_btn.getDrawable()==null){
			Toast.makeText(context, "请选择或拍摄行驶证副页图片", Toast.LENGTH_SHORT).show();
		}else{
		    // firstPickedPath() returns the first locally chosen path, or "" when no slot has a new pick
		    // since the last upload, in which case there is nothing to send.
		    if(!firstPickedPath().equals("")){
			// j counts the slots that already have a server photo.
			int j=0;
			for(int i=0;i<4;i++){
				if(!urls[i].equals("")){
					j++;
				}	
			}
			// With no server photos there is nothing to delete, so conversion starts at once.
			if(j==0){
				new Base64DataTask().execute(imageurl[0],imageurl[1],imageurl[2],imageurl[3]);
			}else{
				HashMap<String,String> map=new HashMap<String, String>();
				String svalue="";
				// Quoted ids are collected only for slots with both a server photo and a new pick.
				// Example: if slots 0 and 2 are replaced and their ids are a and b, svalue becomes
				// 'a','b', once the trailing comma is cut.
				for(int i=0;i<4;i++){
					if(!urls[i].equals("")){
						if(!imageurl[i].equals("")){//判断urls和imageurl都不为空才删除照片
							svalue+="'"+imageid[i]+"'"+",";	
						}
					}
				
				}
				if(!svalue.equals("")){
					svalue=svalue.substring(0, svalue.length()-1);
					map.put("id", svalue);
					HashMap<String, Object> map1=new HashMap<String, Object>();
					map1.put("cmd", Global.CODE_PHOTO_DELETE);
					map1.put("userId", Global.USERID);
					map1.put("sysType", "android");
					map1.put("key", Global.KEY);
					// Here data holds the map itself, while the photo query and the uploads put a
					// JSON string into data.
					map1.put("data", map);
					String json=JSON.toJSONString(map1);
					// Conversion waits for the delete reply, which EgcdeletephotoSuccess handles.
					HttpUtil.httpRequest(context, json, Global.API_URL_EGC, new DeletePhotoCallBack(), true);
				}else{
					// Server photos exist but none is being replaced, so nothing is deleted.
					new Base64DataTask().execute(imageurl[0],imageurl[1],imageurl[2],imageurl[3]);
				}
			
			}
		    }else{
		    	  Toast.makeText(context, "认证信息未做修改，无需重新认证", Toast.LENGTH_SHORT).show();
		    }
		}
	}
	
	/**
	 * Passes the delete reply to EgcdeletephotoSuccess or EgcdeletephotoFailure, casting the
	 * result object to String.
	 */
	class DeletePhotoCallBack implements ResultCallBack{

		@Override
		public void onCreate(Object result) {
			EgcdeletephotoSuccess((String)result);
			
		}

		@Override
		public void onError(Object errorStr) {
			EgcdeletephotoFailure((String)errorStr);
		}
		
	}
	
	/**
	 * Conversion starts only when the server answers status "0"; any other status shows the
	 * server's msg and nothing is uploaded. A reply that is not JSON or lacks status is caught,
	 * and the submit button is made clickable again.
	 */
	public void EgcdeletephotoSuccess(String result){
		try {
			JSONObject jo=new JSONObject(result);
			String status=jo.getString("status");
			if(status.equals("0")){
				new Base64DataTask().execute(imageurl[0],imageurl[1],imageurl[2],imageurl[3]);
			}else{
				Toast.makeText(this, jo.getString("msg"), Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			Toast.makeText(context, "解析错误", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			userrz_btn.setClickable(true);
		}
	}
	
	public void EgcdeletephotoFailure(String result){
		
	}
	
	
	/**
	 * Scans slots in order 0–3 and returns the first non-empty path; Response only tests whether
	 * the result is empty.
	 */
	String firstPickedPath(){
		for (String surl : imageurl) {  
			if(!surl.equals("")){
				return surl;
			}
		   
		 }  
		return ""; 
	}
	
	
	
	/**
	 * 绑定上传的数据
	 */
	ArrayList<HashMap<String,String>> dataList =null;
	/**
	 * Rebuilds dataList from the four Base64 fields, skipping empty ones, and tags slots 0–3 with
	 * picType 4–7, the same mapping EgcPhotoSuccess reads back. Each photo goes out in its own
	 * request so DoUserRzResult can count replies against dataList.size().
	 */
	private void Upload(){
 	    dataList =new ArrayList<HashMap<String,String>>();
		if(!bitmap1Base64.equals("")){
			HashMap<String,String> bitmap1Map=new HashMap<String, String>();
			bitmap1Map.put("objectType", "1");
			bitmap1Map.put("objectId", Global.USERID);
			bitmap1Map.put("base64", bitmap1Base64);
			bitmap1Map.put("picType", "4");
			dataList.add(bitmap1Map);
		}
		if(!bitmap2Base64.equals("")){
			HashMap<String,String> bitmap1Map=new HashMap<String, String>();
			bitmap1Map.put("objectType", "1");
			bitmap1Map.put("objectId", Global.USERID);
			bitmap1Map.put("base64", bitmap2Base64);
			bitmap1Map.put("picType", "5");
			dataList.add(bitmap1Map);
		}
		if(!bitmap3Base64.equals("")){
			HashMap<String,String> bitmap1Map=new HashMap<String, String>();
			bitmap1Map.put("objectType", "1");
			bitmap1Map.put("objectId", Global.USERID);
			bitmap1Map.put("base64", bitmap3Base64);
			bitmap1Map.put("picType", "6");
			dataList.add(bitmap1Map);
		}
		if(!bitmap4Base64.equals("")){
			HashMap<String,String> bitmap1Map=new HashMap<String, String>();
			bitmap1Map.put("objectType", "1");
			bitmap1Map.put("objectId", Global.USERID);
			bitmap1Map.put("base64", bitmap4Base64);
			bitmap1Map.put("picType", "7");
			dataList.add(bitmap1Map);
		}
		
		// Each request's data field is a JSON string holding a one-element list.
		for(int i=0;i<dataList.size();i++){
			ArrayList<HashMap<String,String>> itemlist=new ArrayList<HashMap<String,String>>();
			itemlist.add(dataList.get(i));
			HashMap<String,Object> jsonMap=new HashMap<String,Object>();
			// cmd is the piece of Global.CODE_DRIVER_RZ after the first '|'; for a value like x|y
			// it is y, and a value with no '|' makes index 1 throw.
			jsonMap.put("cmd", Global.CODE_DRIVER_RZ.split("[|]")[1]);
			jsonMap.put("userId", Global.USERID);
			jsonMap.put("sysType", "android");
			jsonMap.put("key", Global.KEY);
			jsonMap.put("data", JSON.toJSONString(itemlist));
			String json=JSON.toJSONString(jsonMap);
			// One UploadTask per photo; every reply is handed to DoUserRzResult.
			new UploadTask().execute(json);
		}
	}
	/**
	 * 提交数据回调
	 */
	class DriverRzCallBack implements ResultCallBack{

		@Override
		public void onCreate(Object result) {
			DoUserRzResult((String)result);	
		}

		@Override
		public void onError(Object errorStr) {
			DriverRzFailure((String)errorStr);	
		}
		
	}
	/**
	 * 数据提交成功
	 * @param result
	 */
	public void EPHUserRzSuccess(String result){
		DoUserRzResult(result);
	}
	/**
	 * 数据提交失败
	 * @param result
	 */
	public void EPHUserRzFailure(String result){
		
	}
	/**
	 * 读取服务端返回结果处理业务数据
	 * @param result
	 */
	public void DoUserRzResult(String result){
		// Runs once per upload reply. count holds the successful replies of this batch, and the
		// batch ends when it reaches dataList.size(). With three photos, replies raise count to 1
		// and 2, showing "uploading photo 2" and then "3", and the third reply makes it 3 and ends
		// the batch.
		try {
			JSONObject jo=new JSONObject(result);
			String status=jo.getString("status");
			if(status.equals("0")){
				count++;
				if(count<dataList.size()){
					if (progressDialog == null) {
						progressDialog = new ProgressDialog(context);
					}
					// count+1 is the number of the photo still awaited.
					progressDialog.setMessage("正在上传第"+(count+1)+"张,请稍候...");
					progressDialog.setCanceledOnTouchOutside(false);
					userrz_btn.setClickable(false);
					progressDialog.show();
				}else{
					// After the last photo, the picks and Base64 text are cleared so a new submit
					// needs new picks, and the result screen opens with request code 100; its
					// result codes are handled in onActivityResult.
					EndUpload();
					imageurl=new String[]{"","","",""};
					bitmap1Base64= "";
					bitmap2Base64= "";
					bitmap3Base64= "";
					bitmap4Base64= "";
					startActivityForResult(new Intent(this,UserRzResultActivity.class),100);
				}
				// Set after each accepted photo; KeyBack returns it to the caller.
				state=1;
			}else{
				// A refused upload ends the batch and shows the server's msg.
				EndUpload();
				Toast.makeText(context, jo.getString("msg"), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Toast.makeText(context, "解析错误", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			EndUpload();
		}
	}
	/**
	 * Closes the progress dialog and lets the user submit again; the next batch counts from 0.
	 */
	private void EndUpload(){
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog=null;
		}
		userrz_btn.setClickable(true);
		count=0;
	}
	/**
	 * 提交失败
	 * @param result
	 */
	public void DriverRzFailure(String result){
		
	}
	
	/**
	 * 弹出选择菜单
	 * @param id
	 */
	private void ShowMenu(final int id){
		
		// An approved user may not change photos, so no menu opens. Otherwise item 0 of
		// picture_froms opens the camera and item 1 the gallery; any other item just closes the
		// dialog.
		DataSp userSp = DataSp.getInstance();
		 userSp.load(context);
		String strEdit=userSp.getImgCheckStatus();
		if(strEdit.equals("已通过")){
			Toast.makeText(context, "您已通过身份认证，不允许再修改认证照片", Toast.LENGTH_SHORT).show();
		}else{
			 AlertDialog.Builder builder = new AlertDialog.Builder(context);  
			 builder.setItems(getResources().getStringArray(R.array.picture_froms), new DialogInterface.OnClickListener() {    
				 @SuppressWarnings("deprecation")
				@Override  
				 public void onClick(DialogInterface dialog, int which) {  
				  if(which==0){ 
					  
					  // The camera writes its file to external storage, so storage must be mounted
					  // before the camera is launched.
					  if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
						  Toast.makeText(context, "请插入SD卡", Toast.LENGTH_SHORT).show();
						  return;
					  }
					  // Recorded before the launch so onActivityResult knows how to read the
					  // result.
					  isCamera=true;
					 try {
						 OpenCamera(id);
					} catch (Exception e) {
						Toast.makeText(context, "打开相机失败", Toast.LENGTH_SHORT).show();
					}

				 }else if(which==1){
				  isCamera=false;
				  
				  try {
					  OpenPicture(id);
				} catch (Exception e) {
					Toast.makeText(context, "打开图库失败", Toast.LENGTH_SHORT).show();
				}
				  
				 }
			
				dialog.dismiss();
	
				
			  }  
		
			});    
		
			builder.show();
		}
		
		
	}
	
	/**
	 * 从相册选取图片
	 * @param id
	 */
	private void OpenPicture(int id){
		// The gallery result comes back with the slot as request code and the image Uri in the
		// returned intent.
		Intent openAlbumIntent = new Intent(
				Intent.ACTION_GET_CONTENT);
		openAlbumIntent.setType("image/*");
		startActivityForResult(openAlbumIntent, id);
	}
	
	
	/**
	 * 照相获取图片
	 * @param id
	 */
	private void OpenCamera(int id){
		
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){ 
			
			// This compares against FileUtil.getAvailaleSize(), not the method of the same name in
			// this class.
			if(FileUtil.getAvailaleSize()<30){
		    	Toast.makeText(context, "sdcard内存不足", Toast.LENGTH_SHORT).show();
		    	return ;
		    }
			
			Intent intent = new Intent(); 
			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			String strDir=Environment.getExternalStorageDirectory() + "/Etask/";
			File f = new File(strDir);
			if(!f.exists())f.mkdir();
			// A timestamped name gives each shot a new file, and the path is kept because
			// SetPictureImage reads the photo from it rather than from the returned intent.
			imagefileurl=strDir+System.currentTimeMillis()+ ".jpg";
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(imagefileurl)));
			startActivityForResult(intent, id);
		
		}else{
			 Toast.makeText(context, "请插入内存卡", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	//创建用于存储拍照得到的照片的文件

	public File getImagePath(String filename){
		// Creates etask/file/image under external storage when missing and returns a File for
		// filename there; the file itself is not created.
		File path = new File(Environment.getExternalStorageDirectory(),"/etask/file/image/");
		if (!path.exists()) {    
		    try {
				path.mkdirs();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}    
		return new File(Environment.getExternalStorageDirectory(),"/etask/file/image/" + filename);
	}
	
	/**
	 * 获得sdcard剩余的容量(MB)
	 * @return
	 */
	public long getAvailaleSize(){
		// Free blocks times block size, converted to whole megabytes by integer division:
		// 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes, which gives 3906.
		File path = Environment.getExternalStorageDirectory(); //取得sdcard文件路径
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize / 1024/ 1024;
		
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful pick updates a slot; requestCode 0–3 names the slot and isCamera
		// decides how the image is read.
		if (resultCode == RESULT_OK) {
			switch(requestCode){
			case 0:	SetPictureImage(data,requestCode,driver_btn,isCamera);break;
			case 1:
				SetPictureImage(data,requestCode,truck_btn,isCamera);
				break;
			case 2:
				SetPictureImage(data,requestCode,runface_btn,isCamera);
				break;
			case 3:
				SetPictureImage(data,requestCode,runcopy_btn,isCamera);
				break;
			}
		}else if(resultCode==100){
			try {
				PhotoResponse(true);
			} catch (Exception e) {
				Toast.makeText(context, "读取照片失败", Toast.LENGTH_SHORT).show();
			}
		}else if(resultCode==101){
			setResult(101);
			finish();
		}
		
	}
	

	
	/**
	 * Quality starts at 90, then steps down to 80, 60, 40, 20, 0 until length/1024 is at most 90.
	 * Integer division means 93,183 bytes counts as 90 and passes. The input bitmap is recycled
	 * here, so callers must not draw it afterwards.
	 */
	private ByteArrayOutputStream compressBmpFromBmp(Bitmap image) {
	     ByteArrayOutputStream baos = new ByteArrayOutputStream();
         int options = 100;
        image.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        int length = baos.toByteArray().length / 1024;
        // options > 0 stops the loop after quality 0, so at most six compress passes run even when
        // the image never drops to 90 KB.
        while (length > 90 && options > 0) {
            baos.reset();
            options -= 20;
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
            length = baos.toByteArray().length / 1024;
        }
       
		if(image!=null&&!image.isRecycled()){
			image.recycle();
			System.gc();
		}
		return baos;
	}
	
	/**
	 * Decodes only the bounds first, then scales so the longer side becomes 960. For example,
	 * 3264×2448 gives size 960/3264 ≈ 0.2941 and a 960×720 result. The factor is rounded to eight
	 * decimals. A square image scales by its width, and one within 960 keeps size 1.
	 */
	public ByteArrayOutputStream revitionImage(String path) throws IOException {

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		float size=1;
		if (options.outWidth > 960&&options.outWidth>=options.outHeight)
			size=(float)Math.round(960/(float)options.outWidth*100000000)/100000000;
		else if(options.outHeight>960&&options.outWidth<options.outHeight){
			size=(float)Math.round(960/(float)options.outHeight*100000000)/100000000;
		}

		// The second decode is at full resolution with no sample size, so outWidth and outHeight
		// now match the decoded bitmap that scaleBitmap takes whole.
		options.inJustDecodeBounds = false;
		// RGB_565 uses two bytes per pixel and has no alpha, which is enough for a JPEG upload.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inInputShareable = true;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			// An unreadable file is reported like a missing one, so bitmapToBase64 skips the slot.
			throw new IOException("cannot decode " + path);
		}
		bitmap = scaleBitmap(bitmap, options.outWidth, options.outHeight,
				size);

		ByteArrayOutputStream baos = compressBmpFromBmp(bitmap);
		bitmap.recycle();

		return baos;
	}
	
	/**
	 * Takes the whole w×h source and scales both axes by size with filtering; w and h must not
	 * exceed the source's size or createBitmap throws.
	 */
	private Bitmap scaleBitmap(Bitmap src, int w, int h, float size) {
		Matrix matrix = new Matrix();
		matrix.postScale(size, size);
		return Bitmap.createBitmap(src, 0, 0, w, h, matrix, true);
	}
	/**
	 * Preview decode for the slot views. Bounds are read first, then the smallest power-of-two
	 * sample size whose shifted width and height are both at most 1000 is used: 3264×2448 fails at
	 * shifts 0 and 1 (1632×1224) and passes at 2 (816×612), giving inSampleSize 4.
	 */
	public Bitmap revitionImageSize(String path) throws IOException {
        BufferedInputStream in = new BufferedInputStream(
                new FileInputStream(new File(path)));

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, options);
        in.close();
       

        // 找到使宽高都不超过1000的最小缩放倍数(2的幂)
        int i = 0;
        Bitmap bitmap = null;
        // The loop ends for any non-negative size, since enough right shifts reach 0.
        while (true) {
            if ((options.outWidth >> i <= 1000)
                    && (options.outHeight >> i <= 1000)) {
                in = new BufferedInputStream(
                        new FileInputStream(new File(path)));
                options.inSampleSize = (int) Math.pow(2.0D, i);
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inPurgeable = true;
                options.inInputShareable = true;
                bitmap = BitmapFactory.decodeStream(in, null, options);
                break;
            }
            i += 1;
        }
       
        System.gc();
        return bitmap ;
    }
	
	
	
	/**
	 * 设置选择图片的缩图
	 * @param data 
	 * @param id
	 */
	    @SuppressWarnings("deprecation")
		private void SetPictureImage(Intent data,int id, ImageView imageVIew ,boolean iscamera){
	    	
				
				imageVIew.setBackgroundColor(Color.WHITE);	
		    	if(iscamera){
		    		Bitmap bitmap=null;
		    		try {
		    			// The path is stored before decoding, so the slot counts as picked even
		    			// when its preview cannot be loaded.
		    			imageurl[id]=imagefileurl;
		    			bitmap=revitionImageSize(imagefileurl);			
					} catch (IOException e) {
						e.printStackTrace();
					}
					imageVIew.setImageBitmap(bitmap);
			
			
		    	}else{
		    		try {
		    			Uri originalUri = data.getData();
				    	String[] pro = {MediaStore.Images.Media.DATA};
		    			// The gallery Uri is resolved to a file path through the MediaStore DATA
		    			// column; a missing column, empty cursor or null cursor throws before
		    			// imageurl changes, and the catch leaves the slot as it was.
		    			Cursor cursor = managedQuery(originalUri, pro, null, null, null);
		    			cursor.moveToFirst();
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);   
			        imageurl[id] = Global.getString(cursor.getString(column_index));
			        Bitmap photo = revitionImageSize(imageurl[id]);
			        // A failed decode keeps the previous preview in the view.
			        if (photo != null) {
						imageVIew.setImageBitmap(photo);
					} 
					} catch (Exception e) {
						e.printStackTrace();
					}
		    	
				} 

	    	
	
	}
	    
	    /**
	     * Asks the server for this user's stored photos; isShow goes straight to
	     * HttpUtil.httpRequest, and both callers pass true. The reply reaches EgcPhotoSuccess
	     * through PhotoCallBack.
	     */
	    private void PhotoResponse(boolean isShow){

			HashMap<String, Object> jsonMap=new HashMap<String,Object>();
			jsonMap.put("cmd", Global.CODE_PHOTO.split("[|]")[1]);
			jsonMap.put("sysType", "android");
			jsonMap.put("key", Global.KEY);
			jsonMap.put("userId", Global.USERID);

			HashMap<String, Object> dataMap=new HashMap<String,Object>();
			dataMap.put("objectType","1");
			dataMap.put("objectID", Global.USERID);
			dataMap.put("uploadUser", "");
			jsonMap.put("data", JSON.toJSONString(dataMap));
			String json=JSON.toJSONString(jsonMap);
			TipUtil.PrintLog("UserRzActivity-Response", json);
			HttpUtil.httpRequest(context, json, Global.API_URL_EGC, new PhotoCallBack(),isShow);
		}
	  class PhotoCallBack implements ResultCallBack{

			@Override
			public void onCreate(Object result) {
				EgcPhotoSuccess((String)result);
				
			}

			@Override
			public void onError(Object errorStr) {
				EgcPhotoFailure((String)errorStr);
			}
			
		}
	  /**
	   * Status "-2" starts LoadKeyTask and loads no photos. Status "0" maps each entry's picType
	   * 4–7 to slots 0–3, downloading the preview and recording path and id; other picTypes are
	   * ignored, and a later entry with the same picType overwrites an earlier one.
	   */
	  public void EgcPhotoSuccess(String result){
		  TipUtil.PrintLog("EgcPhotoSuccess", result+"");
			try {
					JSONObject jo=new JSONObject(result);
					String status=jo.getString("status");
					if(status.equals("-2")){
						new LoadKeyTask(context).execute();
					}else if(status.equals("0")){
						JSONArray dataArray=jo.getJSONArray("data");
						for(int i=0;i<dataArray.length();i++){
							JSONObject job=dataArray.getJSONObject(i);
							String picType=job.getString("picType");
							String path=job.getString("picPath");
							if(picType.equals("4")){
								httpdrowable(path,driver_btn);
								urls[0]=path;
								imageid[0]=job.getString("iD");
								
							}else if(picType.equals("5")){
								httpdrowable(path,truck_btn);
								urls[1]=path;
								imageid[1]=job.getString("iD");
								
							}else if(picType.equals("6")){
								httpdrowable(path,runface_btn);
								urls[2]=path;
								imageid[2]=job.getString("iD");
								
							}else if(picType.equals("7")){
								httpdrowable(path,runcopy_btn);
								urls[3]=path;
								imageid[3]=job.getString("iD");
								
							}
						}
					}
				} catch (JSONException e) {
					Toast.makeText(context, "数据解析错误", Toast.LENGTH_SHORT).show();
				}
			
	  }
	  
	  /**
	   * Null or empty paths are skipped; otherwise SyncImageLoad fetches the image and the
	   * callback either sets it on the given view or shows a download-failure toast.
	   */
	  void httpdrowable(String url,final ImageView imageView){
		if(url!=null&&!url.equals("")){
        	SyncImageLoad loadimg = new SyncImageLoad();
        	loadimg.gethttpDrawable(0, url, new SyncImageLoad.ImageCallback(){
		  		 @Override
				 public void setbitmap(Drawable drawable, int id) {
					 imageView.setImageDrawable(drawable);
				 }

				 @Override
				 public void onerror(int id) {
					 Toast.makeText(UserRzActivity.this,"图片下载失败",Toast.LENGTH_SHORT).show();
				 }
		  	 });
         }
	  }
	  
	  public void EgcPhotoFailure(String result){
		  
	  }
	// 定义一个继承AsyncTask的类，用于实现在多线程中更新UI   
		private class UploadTask extends AsyncTask<String,Integer,String>{
		/**
		 * Sends one ready JSON payload by POST as a URL-encoded form field named json and returns
		 * the reply text, or null when it gets other than one argument or the request throws.
		 */
		@Override
		protected String doInBackground(String... parms) {
	          String strResult = null;
	  	      if(parms.length!=1){
	    		 return strResult;
	    	     }
	    	      			
	    		 try {								
				    ArrayList<BasicNameValuePair> params=new ArrayList<BasicNameValuePair>();
				    params.add(new BasicNameValuePair("json", URLEncoder.encode(parms[0], "UTF-8")));
				    CountSp countsp=CountSp.getInstance();
				    // CountSp.save receives the whole CODE_DRIVER_RZ value, not just the command
				    // piece used in the payload.
				    countsp.save(context, Global.CODE_DRIVER_RZ);

				    InputStream is=HttpUtil.getInputStream(Global.API_URL_EGC, params, HttpUtil.METHOD_POST);
				    strResult=StringUtil.Inputstr2Str_Reader(is, "utf-8");
				
							
				} catch (Exception e) {
					e.printStackTrace();
				}
	   
			 return strResult;
		}

	 	@Override
	 	protected void onPreExecute() {
			
			super.onPreExecute();
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		/**
		 * Runs on the main thread, so DoUserRzResult may update views and the dialog.
		 */
		@Override
		protected void onPostExecute(final String result) {
			
			DoUserRzResult(result);   

			super.onPostExecute(result);
		}
	 }

		public void back(View view){
			KeyBack();
	
		}
	/**
	 * Returns isEdit and state under result code 12 and closes the screen; back(View) and the
	 * hardware back key both come here.
	 */
	private void KeyBack(){
	 Intent intent=new Intent();
	 intent.putExtra("isEdit", isEdit);
	 intent.putExtra("state", state);
	 setResult(12, intent);
	 finish();
	}
	
	@Override  
	 public boolean onKeyDown(int keyCode, KeyEvent event) {  
	  
			 switch(keyCode)   
			  {  
			   case KeyEvent.KEYCODE_BACK:
				   KeyBack();
			  }   

	  return super.onKeyDown(keyCode, event);  
	    }  
	/**
	 * Successful upload replies in the current batch; EndUpload puts it back to 0.
	 */
	int count=0;
	/**
	 * Takes exactly four paths in slot order; an empty path gives empty Base64, so Upload leaves
	 * that slot out.
	 */
	public class Base64DataTask extends AsyncTask<String,Integer,Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {
			if(params.length!=4){
				return null;
			}
			// Decoding, scaling and compression for each slot run here, off the main thread,
			// before onPostExecute reads these fields through Upload.
			bitmap1Base64=(params[0]).equals("")?"":bitmapToBase64(params[0]);
			bitmap2Base64=(params[1]).equals("")?"":bitmapToBase64(params[1]);
			bitmap3Base64=(params[2]).equals("")?"":bitmapToBase64(params[2]);
			bitmap4Base64=(params[3]).equals("")?"":bitmapToBase64(params[3]);
			return true;
		}

		@Override
		protected void onPreExecute() {
			// A dialog is only created when none exists, so one left open from an earlier step is
			// reused with its old message.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage("开始上传图片,请稍候...");
				progressDialog.show();		
			}

			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Upload runs only on a true result, which doInBackground returns whenever it receives
			// four paths.
			if(!result){
				Toast.makeText(context, "图片准备失败", Toast.LENGTH_SHORT).show();
			}else{
				Upload();
				super.onPostExecute(result);
			}
		
			
			
		}
		
	}
	/**
	 * Shrinks the file through revitionImage and encodes the JPEG bytes with Base64.DEFAULT, which
	 * wraps lines; an IOException leaves the result empty, so Upload drops that slot.
	 */
	private String bitmapToBase64(String fileString) {  
        String result = "";  
        ByteArrayOutputStream baos = null;  
        try {  
        	 baos =revitionImage(fileString);	
              // 转换为字符串
             result =Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);  

        } catch (IOException e) {  
            e.printStackTrace();  
        } finally {  
            try {  
                if (baos != null) {  
                    baos.flush();  
                    baos.close();  
                }  
            } catch (IOException e) {  
                e.printStackTrace();  
            }  
        }  
  
        return result;  
    } 
	
}
