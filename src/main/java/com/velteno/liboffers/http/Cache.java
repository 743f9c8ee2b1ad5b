/*
 * Stores Serializable objects as files in the app's cache directory, one file per id, with the
 * expiry time in milliseconds written into the file name as "ptocache_<id>_-_<millis>".
 * putCacheItemForId builds that name through createCacheFile and serialises the object into it.
 * getCacheItemForId finds the file through findCacheFile by id alone and deserialises it. Expiry
 * plays no part in lookup: only clearCacheOfAllItemsExpiringBefore reads it back out of the name,
 * and clearCacheOfAllItems removes every such file.
 */
package com.velteno.liboffers.http;

import android.content.Context;

import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.Date;

@EBean
public class Cache {
	@RootContext
	Context context;
	
	/**
	 * Splits each name at its first "_-_" and compares the part before it with "ptocache_" plus
	 * the id, so "ptocache_ab_-_500" matches id "ab" but not id "a". Returns the first listed
	 * match, or null when nothing matches or the directory can't be listed.
	 */
	private File findCacheFile(String theId) {
		final String id = theId;
		File cacheDir = context.getCacheDir();
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String filename) { 
				boolean result = false;				
				int theSemiIndex = filename.indexOf("_-_");
				if(theSemiIndex != -1) {
					String filenameId = filename.substring(0, theSemiIndex);
					result = filenameId.equals("ptocache_" + id);	
				}
				return result; 
				}
			};
			
			String[] list = cacheDir.list(filter);
			File result = null;
			if(list != null && list.length > 0) {
				String filename = list[0];
				String completeFileName = cacheDir+"/"+filename;
				result = new File(completeFileName);				
				}
		return result;
	}
	
	/**
	 * Builds the path only, and nothing exists on disk until a stream opens it. An expiry of 1000
	 * ms with id "offerdata" gives "<cacheDir>/ptocache_offerdata_-_1000".
	 */
	private File createCacheFile(String theId, Date theExpiryDate) { 
		if(theExpiryDate == null) {
			throw new IllegalArgumentException("No expiry set");
		} else if(theId == null || theId.isEmpty()) {
			throw new IllegalArgumentException("No ID set");
		}
		
		final File cacheDir = context.getCacheDir();
		long dateTime = theExpiryDate.getTime();
		String newName = cacheDir.getPath()+"/"+"ptocache_"+theId+"_-_"+dateTime;
		return new File(newName);
	}
	
	public void clearCacheOfAllItems() {
		final File cacheDir = context.getCacheDir();
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String filename) { 
				boolean result = filename.contains("ptocache_");
				return result; 
				}
			};		
			String[] list = cacheDir.list(filter);
			for(String cacheFile : list) {
				String thePath = cacheDir+"/"+cacheFile;
				File now = new File(thePath);
				now.delete();
			}
	}
	
	/**
	 * Deletes each cache file whose parsed expiry is at or before the given date. With a date of
	 * 1000 ms, "ptocache_x_-_1000" is removed and "ptocache_x_-_1001" is kept. Names without
	 * "_-_", or whose suffix isn't a whole number, are kept.
	 */
	public void clearCacheOfAllItemsExpiringBefore(Date theExpiryDate) {
		final Date theDate = theExpiryDate;
		final File cacheDir = context.getCacheDir();
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String filename) { 
				boolean result = filename.contains("ptocache_");
				if(result) {
				int theSemiIndex = filename.indexOf("_-_");
				if(theSemiIndex != -1) {
					// Takes everything after the first separator as the expiry. An id that itself
					// contains "_-_" leaves a suffix that fails to parse, so that file is kept.
					String expiryDateString = filename.substring(theSemiIndex+"_-_".length(), filename.length());
					Long expiryDate = null;
					try {
						expiryDate = new Long(expiryDateString);
					} catch(NumberFormatException e) {					
					}
					
					long recentDate = theDate.getTime();
					result = expiryDate != null && expiryDate <= recentDate;	
				} else {
					result = false; // Corrupt cache file
				}
				}
				return result; 
				}
			};		
			
			String[] list = cacheDir.list(filter);
			for(String cacheFile : list) {
				String thePath = cacheDir+"/"+cacheFile;
				File now = new File(thePath);
				now.delete();
			}		
	}
	
	/**
	 * Returns the deserialised object for the id, or null when no readable file exists or reading
	 * fails. Every read error is only printed, so callers can't tell a miss from a corrupt file,
	 * and they must cast the result themselves.
	 */
	public Object getCacheItemForId(final String theId) {
		if(theId == null || theId.isEmpty()) {
			throw new IllegalArgumentException("Bad ID");
		}

		File cacheFile = findCacheFile(theId);
		if(cacheFile != null && cacheFile.canRead() == true) {
			FileInputStream input = null;
			Object cacheObject = null;
			try {
				input = new FileInputStream(cacheFile);
				cacheObject = new ObjectInputStream(input).readObject();
			} catch(FileNotFoundException e) {
				e.printStackTrace();
			} catch(StreamCorruptedException e) {
				e.printStackTrace();
			} catch(IOException e) {
				e.printStackTrace();	
			} catch(ClassNotFoundException e) {
				e.printStackTrace();	
			} finally {
				if(input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			return cacheObject;
		} else {
			return null;
		}
	}

	/**
	 * Writes the object to the file named for this id and expiry, replacing a file of exactly that
	 * name. The object and the expiry must both be non-null; a null expiry throws in
	 * createCacheFile.
	 */
	public void putCacheItemForId(final String theId, final Serializable theObject, Date theExpiryDate) {
		if(theId == null || theId.isEmpty()) {
			throw new IllegalArgumentException("Bad ID");
		} else if(theObject == null) {
			throw new IllegalArgumentException("Null object");
		}
				
		File outputFile = createCacheFile(theId, theExpiryDate);

		FileOutputStream output = null;
		ObjectOutputStream oos = null;
		try {
			output = new FileOutputStream(outputFile);
			oos = new ObjectOutputStream(output);
			oos.writeObject(theObject);
			// Forces the file descriptor's written data out to storage before the stream is
			// closed.
			output.getFD().sync();
		} catch(FileNotFoundException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
			// A partly written file would be found by later lookups.
			outputFile.delete();
		} finally {
			// Closing the object stream also closes the file stream beneath it.
			if(oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
				}
			}
		}	
	}
}
