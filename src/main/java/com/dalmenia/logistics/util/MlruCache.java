/*
 * Caches Drawables by string key in an LruCache created with maxSize 8, which evicts the least
 * recently used entry; null keys and null drawables are ignored.
 */
package com.dalmenia.logistics.util;

import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;

/**
 * 图片缓存机制
 * */
public class MlruCache {
	int maxmemory=0;
   LruCache<String,Drawable> mCache=null;

	public MlruCache() {
	   mCache=new LruCache<String,Drawable>(8  ); 
	
	}


	public void getoraddbitmapcatch(String key, Drawable drawable) {
		if (key!=null &&drawable!=null ){
			// An existing key is never replaced, so the first drawable stored under a key is kept.
			if(getbitmapcatch(key)==null)mCache.put(key, drawable);
		}
	}

	public Drawable getbitmapcatch(String key) {       
		if (key==null )return null;
		else return mCache.get(key);
	}
}
