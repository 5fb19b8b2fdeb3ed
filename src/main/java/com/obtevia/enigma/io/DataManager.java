/*
 * Manages named data files in one directory per data type. Each entry is stored as "<name>.<ext>",
 * alongside a working copy "current.<ext>" and a "current_name" file that records which entry is
 * selected. Reads and writes always go to the working copy. Selecting an entry copies its file
 * into the working copy, and fixCurrentData copies the working copy back to a named file.
 * Subclasses supply the directory, extension, seed asset, file format and model.
 */
package com.obtevia.enigma.io;

import android.content.Context;
import android.content.res.AssetManager;

import com.obtevia.enigma.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class DataManager implements Serializable {
	
	private static final String LOG_TAG = "DataManager";

	protected static final String CURRENT_DATA="current";
	
	public static final String DEFAULT_DATA="default";

	private static final String CURRENT_NAME = "current_name";
	
	protected Context context;

	/**
	 * Leaves context null, so setContext must be called before any method that reaches dataDirPath
	 * or the assets.
	 */
	public DataManager(){
		this(null);
	}
	public DataManager(Context context){
		this.context=context;
	}
	
	public void setContext(Context context){
		this.context=context;
	}
	
	public void readCurrentData(InOutData dataIF) throws IOException{
		Reader reader=null;
		try{
			// The finally block closes the reader whether or not parsing throws.
			reader=getCurrentDataReader();
			InOutDataIO dataIO = newDataIO();
			dataIO.read(dataIF,reader);
		}finally{
			if(reader!=null){
				reader.close();
				reader=null;
			}
		}
	}

	public void writeCurrentData(InOutData dataIF) throws IOException{
		Writer writer=null;
		try{
			writer=getCurrentDataWriter();
			
			InOutDataIO dataIO=newDataIO();
			dataIO.write(dataIF,writer);
		}finally{
			if(writer!=null){
				writer.close();
				writer=null;
			}
		}
	}
	
	/**
	 * Seeds the selected entry from the bundled asset if its file is missing, then creates the
	 * working copy from that entry if needed. Any failure is logged and the method returns null.
	 */
	public Reader getCurrentDataReader(){
		String name=getCurrentDataName();
		if(name==null){
			name=DEFAULT_DATA;
		}
		try{
			File file=dataFile(name);
			if(!file.exists()){
				// The same asset is copied no matter which name is selected, so a missing
				// non-default entry starts with the default contents.
				copyDataFromAssets(file);
			}
			file=dataFile(CURRENT_DATA);
			if(!file.exists()){
				copyData(CURRENT_DATA,name);
				file=dataFile(CURRENT_DATA);
			}
			FileInputStream fis=new FileInputStream(file);
			if(fis!=null){
				return new BufferedReader(new InputStreamReader(fis));
			}
		}catch(Exception ex){
			Logger.e(LOG_TAG, "error in getCurrentDataReader", ex);
		}
		return null;
	}
	
	public Writer getCurrentDataWriter(){
		String name=getCurrentDataName();
		try{
			// Opening the file truncates the working copy; the named entry stays unchanged until
			// fixCurrentData copies the working copy back.
			FileOutputStream fos=new FileOutputStream(dataFile(CURRENT_DATA));
			if(fos!=null){
				return new BufferedWriter(new OutputStreamWriter(fos));
			}
		}catch(Exception ex){
			Logger.e(LOG_TAG, "error in getCurrentDataWriter", ex);
		}
		return null;
	}

	public String getCurrentDataName(){
		try{
			File file=currentNameFile();
			if(file.exists()){
				FileInputStream fis=new FileInputStream(currentNameFile());
				BufferedReader r=new BufferedReader(new InputStreamReader(fis));
				// An empty name file gives null here and falls back to DEFAULT_DATA, as do a
				// missing file and any read error.
				String name=r.readLine();
				r.close();
				if(name==null){
					name=DEFAULT_DATA;
				}
				return name;
			}else{
				return DEFAULT_DATA;
			}
		}catch(Exception ex){
			Logger.e(LOG_TAG, "error in getCurrentDataName", ex);
			return DEFAULT_DATA;
		}
	}
	
	public void setCurrentDataName(String name) throws IOException{
		try{
			FileOutputStream fos=new FileOutputStream(currentNameFile());
			BufferedWriter bos=new BufferedWriter(new OutputStreamWriter(fos));
			bos.write(name);
			bos.close();
			// Switching entries replaces the working copy with the chosen entry's file, discarding
			// any edits that were not fixed.
			copyData(CURRENT_DATA,name);
		}catch (IOException ex) {
			Logger.e(LOG_TAG, "error in setCurrentDataName", ex);
			throw ex;
		}
	}

	public boolean isExistWithName(String name){
		List<DataFile> list=dataList();
        for(DataFile data:list){
        	if(data.getName().equals(name)){
        		return true;
        	}
        }
        return false;
	}
	
	public DataFile getCurrentDataFile(){
		String name=getCurrentDataName();
		return newDataFile(name);
	}
    
    public abstract InOutDataIO newDataIO();
    
    public abstract DataFile newDataFile(String name);
	
    public void fixCurrentData() throws Exception{
    	// Saves the working copy over the selected entry's file; the overload saves it under a new
    	// name instead.
    	copyData(getCurrentDataName(), CURRENT_DATA);
    }

    public void fixCurrentData(String asName) throws Exception{
    	copyData(asName, CURRENT_DATA);
    }

    /**
     * The destination comes first: copyData(CURRENT_DATA, name) loads an entry into the working
     * copy.
     */
    public void copyData(String dest,String src) throws IOException{
    	String srcName=src+"."+getFileExt();
    	String destName=dest+"."+getFileExt();
    	InputStream is=null;
    	FileOutputStream os=null;
    	try{
    		os=new FileOutputStream(dataFile(dest));
    		is=new FileInputStream(dataFile(src));
    		copyStream(os,is);
		}finally{
			if(is!=null){
				is.close();
			}
			if(os!=null){
				os.close();
			}
		}
	}

    public void deleteData(String name){
    	String fileName=name+"."+getFileExt();
    	File file=dataFile(name);
    	if(file.exists()){
    		file.delete();
    	}
    	// Deleting the selected entry moves the selection back to the default; a failure to do so
    	// is swallowed.
    	if(name.equals(getCurrentDataName())){
    		try{
    			setCurrentDataName(DEFAULT_DATA);
    		}catch (IOException e) {
    		}
    	}
    }

    /**
     * Lists only files ending in ".<ext>" and skips the working copy and the default entry, so
     * only user-named entries are returned.
     */
    public List<DataFile> dataList(){
        File dir=dataDir();
        Logger.v(LOG_TAG, "directory = " + dir.getAbsoluteFile().getName());
        File[] filelist=dir.listFiles();
        List<DataFile> results=new ArrayList<DataFile>();
        for(int i=0;i<filelist.length;i++){
        	File file = filelist[i];
        	Logger.v(LOG_TAG,"file = "+file.getName());
            if(file.getName().endsWith("."+getFileExt())){
            	if(!filenameToName(file.getName()).equals(CURRENT_DATA)&&!filenameToName(file.getName()).equals(DEFAULT_DATA)){
            		results.add(newDataFile(filenameToName(file.getName())));
            	}
            }
        }
        return results;
    }

    protected File currentNameFile(){
    	File dir=new File(dataDirPath());
    	if(!dir.exists()){
    		dir.mkdirs();
    	}
    	return new File(currentNameFilePath());
    }

    protected abstract String dataDirPath();

    protected abstract String getType();

    protected abstract String getAssetData();

    protected abstract String getFileExt();

    public abstract InOutData newData();

    protected String currentNameFilePath(){
    	return dataDirPath()+"/"+CURRENT_NAME;
    }

    private void copyDataFromAssets(File file) throws IOException{
    	AssetManager as=context.getResources().getAssets();
    	InputStream is=null;
    	FileOutputStream os=null;
    	try{
			is=as.open(getAssetData());
			os=new FileOutputStream(file);
			copyStream(os,is);
		}finally{
			if(is!=null){
				is.close();
			}
			if(os!=null){
				os.close();
			}
		}
    }

    private void copyStream(OutputStream os,InputStream is) throws IOException{
		// Copies in 4096-byte blocks until read returns -1.
		int BUFFER_SIZE=4096;
		byte[] buffer = new byte[BUFFER_SIZE];
		for (;;) {
			int n = is.read(buffer);
			if (-1 == n) {
				break;
			}
			os.write(buffer, 0, n);
		}
    }
    
    /**
     * Group 1 is the name before the extension, so "race.ebd" gives "race"; a name that does not
     * match gives "".
     */
    private String filenameToName(String filename){
    	Pattern reg=filenameRegext();
    	reg.matcher(filename);
    	Matcher m=reg.matcher(filename);
    	if(m.find()){
    		return m.group(1);
    	}
    	return "";
    }
    
    private File dataDir(){
    	File dir=new File(dataDirPath());
    	if(!dir.exists()){
    		dir.mkdir();
    	}
    	return dir;
    }
    
    private String dataFilePath(String name){
    	Logger.v(LOG_TAG,"data file path = "+dataDirPath()+"/"+name+"."+getFileExt());
    	return dataDirPath()+"/"+name+"."+getFileExt();
    }

    private File dataFile(String name){
    	File dir=new File(dataDirPath());
    	if(!dir.exists()){
    		dir.mkdir();
    	}
    	return new File(dataFilePath(name));
    }

    private Pattern filenameRegext(){
		// An optional dot and digits may follow the extension, so "race.ebd.2" also maps to
		// "race".
		String regex="^(.{1,})\\.("+getFileExt()+"){1}\\.{0,1}([0-9]*)$";
		return Pattern.compile(regex);
	}
}
