/*
 * Packs a query URL into a short URL-safe token and unpacks it: compress swaps URL pieces held in
 * dict for short keys, deflates the UTF-8 bytes and base64-encodes them, and decompress undoes
 * each step in reverse order. extractQueryURL decodes the token that follows a dataset name and
 * the separator, and formUniqRequestURL rewrites a query so it asks for one record. These four
 * methods return null for null or empty input, and compress and decompress also log failures and
 * return null.
 */
package edu.branovex.csiss.geobrain.utils.crypt;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.CompressorOutputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

public class CypherUtil {
	
	/**
	 * The encoded part uses only the URL-safe base64 alphabet, which has no '.', so this separator
	 * cannot occur inside it. It can occur in the leading dataset name, and extractQueryURL splits
	 * at the last match.
	 */
	private String separator="_._";
	
	public String getSeparator() {
		return separator;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	/**
	 * Maps each short key to the URL text it stands for; both directions of the swap read this one
	 * map, so an entry added here is used by compress and decompress alike.
	 */
	private HashMap<String,String> dict;
	
	public CypherUtil()
	{
		init();
	}
	
	private void init()
	{
		dict=new HashMap<String,String>();
		
	    // This entry holds the whole common prefix of a query, so that prefix shrinks to three
	    // characters wherever it occurs before deflating.
	    dict.put("zZ1", "http://uops.nrsc.gov.in:33333/MetaSearch/irsSearch?format=xml");   /** Base url */
		dict.put("zZ2", "&datasetId="); 
		dict.put("zZ3", "&geoBox=");
		dict.put("zZ4", "&timeStart=");
		dict.put("zZ5", "&timeEnd=");
		dict.put("zZ6", "&startIndex=");
		dict.put("zZ7", "&count=");
	}
	
	/**
	 * Replaces each literal occurrence of every map value with its key through String.replace, so
	 * no pattern characters are involved; &count=33 becomes zZ733, for example.
	 */
	private String replaceAll(String str)
	{
		if(str==null||str.length()==0)
			return str;

		String retstr=str;
		
		Iterator<Entry<String,String>> iter=dict.entrySet().iterator();
		
		while(iter.hasNext())
		{
			Entry<String,String> ent=iter.next();
			retstr=retstr.replace(ent.getValue(), ent.getKey());
		}
		
		return retstr;
	}
	
	/**
	 * Expands every key back to its value, zZ733 back to &count=33, and decompress applies it only
	 * after the whole text has been inflated.
	 */
	private String unReplaceAll(String str)
	{
		if(str==null||str.length()==0)
			return str;
		
		String retstr=str;
		
		Iterator<Entry<String,String>> iter=dict.entrySet().iterator();
		
		while(iter.hasNext())
		{
			Entry<String,String> ent=iter.next();
			retstr=retstr.replace(ent.getKey(),ent.getValue());
		}
		
		return retstr;
	}	
	
	/** Test */
	public static void main(String arg[]) throws Exception
	{
		// Round-trips a sample query, prints single-record URLs for positions 0 to 9 from 6000,
		// and decodes sample tokens.
		CypherUtil cu=new CypherUtil();
		
		String string="http://uops.nrsc.gov.in:33333/MetaSearch/irsSearch?format=xml&datasetId=RS2_LIS3_STUC00GTD&geoBox=78.0,-90.0,79.0,90.0&timeStart=2011-07-20&timeEnd=2015-12-30&count=33&startIndex=6358";
		System.out.println("Before compress="+string);
		System.out.println("Length before compress="+string.length());
		
		System.out.println("after compress:");
		String compressed=cu.compress(string);
		System.out.println("Compressed="+compressed);
		System.out.println("Compressed lenght="+compressed.length());
		

		System.out.println("after decompress:");
		String decomp=cu.decompress(compressed);
		System.out.println(decomp);
		
		for(int i=0;i<10;i++)
				System.out.println("URL("+i+"):"+cu.formUniqRequestURL(string, 6000, i));
		
		
		String str3="http://uops.nrsc.gov.in:33333/MetaSearch/irsSearch?format=xml&datasetId=TWSAT_HYSI&geoBox=78.0,-90.0,79.0,90.0&timeStart=2008-07-20&timeEnd=2012-07-22&startIndex=1&count=1";
		
		System.out.println("Compressed from "+str3); 
		System.out.println("TO: '"+cu.compress(str3)+"'"); 
		
		String str4="eJyrijKsijIKCQ92DIn3iAz2rIoyNrfQM9DRtTQAkuaWQALEqooyMTIwsNA1MNc1AnJMjQwMjcAco6ooM6AJ5oYAzc8Sew";
		System.out.println("Decompressed from "+str4); 
		System.out.println("TO: '"+cu.decompress(str4)+"'"); 
		
		
		String str5="IMS1_HYSI_GEO:CoRegisterRAD_TWSAT_HYSI_105_68_25-JUL-2008_SSRDAY"+"_._"+"eJyrijKsijLy9A02jPeIDPaMd3f1r4oyNrfQM9DRtTQAkuaWQALEqooyMTIwsNA1MNc1AnJMjQwMjcAco6ooMyA2NwQACLgTPQ";
		System.out.println("Extract FROM:"+str5); 
		System.out.println("Extract result:"+cu.extractQueryURL(str5)); 
		
		
		
	}
	
	/** Compress the string with deflate and return a URL-safe base64 String */
	public String compress(String str)
	{
		// Both streams start null and are reset to null once closed, so the finally block closes
		// only what an exception left open.
		CompressorOutputStream deflater=null;
		ByteArrayOutputStream obj=null;
		
		String ret=null;
		try
		{
		  if(str==null||str.length()==0)
			  return null;
		  else
		  {
		     obj=new ByteArrayOutputStream();

			 deflater = new CompressorStreamFactory().createCompressorOutputStream(CompressorStreamFactory.DEFLATE,obj);
		     deflater.write(replaceAll(str).getBytes("UTF-8"));
		     // Closing the deflater writes its last compressed block into obj; reading obj before
		     // this point would yield an incomplete stream.
		     deflater.close();
		     deflater=null;
		     
		     // The URL-safe form uses '-' and '_' instead of '+' and '/' and leaves out '='
		     // padding, so the token can sit in a URL unescaped.
		     ret=Base64.encodeBase64URLSafeString(obj.toByteArray());
		     obj.close();
		     obj=null;
		     return ret;
		  }
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}finally
		{
			if(deflater!=null)
			{
				try
				{
					deflater.close();
					deflater=null;
				}catch(Exception eee){}
			}
			
			if(obj!=null)
			{
				try
				{
					obj.close();
					obj=null;
				}catch(Exception eee){}
			}
		}
		
		
		
		
	}
	
	/** Decompress the base64 string and return String */
	public String decompress(String strstr)
	{
		CompressorInputStream inflater=null;
    	BufferedReader bf=null;
    	
    	try
    	{
    		if(strstr==null||strstr.length()==0)
    			return null;
    		else
    		{
    			// Bytes that fail to inflate raise an exception, and both catch blocks answer it
    			// with null.
    			byte[] str=Base64.decodeBase64(strstr);
    			inflater = new CompressorStreamFactory().createCompressorInputStream(CompressorStreamFactory.DEFLATE,new ByteArrayInputStream(str));
				bf=new BufferedReader(new InputStreamReader(inflater,"UTF-8"));
				String line;
				
				// readLine drops line breaks, so lines are joined end to end and any newline in
				// the original text is not restored.
				String outStr="";
				
				// A failure while reading is logged, and nothing is returned: the text read so far
				// is only a part of the URL.
				try
				{
					while((line=bf.readLine())!=null)
			    		outStr+=line;
				}catch(Exception eeeee)
				{
					
					System.out.println("INNNNNNN");
					eeeee.printStackTrace();
					System.out.println("INNNNNNN-END");
					return null;
				}
				
	    		inflater.close();
	    		inflater=null;
	    		bf.close();
	    		bf=null;
	    		
	    		return unReplaceAll(outStr);
	    		
		    
    		}
    	}catch(Exception e)
    	{
    		e.printStackTrace();
    		return null;
    	}finally
    	{
    		if(inflater!=null)
    		{
    			try
    			{
    				inflater.close();
    				inflater=null;
    			}catch(Exception ee){}
    		}
    		
    		if(bf!=null)
    		{
    			try
    			{
    				bf.close();
    				bf=null;
    			}catch(Exception ee){}
    		}
    		
    	}
    	
	}
	
	
	/**
	 * Forces count to 1 and startIndex to startindex plus position, rewriting them in place or
	 * appending them. With the sample query ending in count=33&startIndex=6358, startindex 6000
	 * and position 3 give count=1&startIndex=6003.
	 */
	public String formUniqRequestURL(String basequeryurl,long startindex,long position)
	{
		String ret=null;
		
		if(basequeryurl==null||basequeryurl.length()==0)
			return null;
		else
		{
			ret=basequeryurl;
		
		    if(basequeryurl.contains("startIndex"))
		    {
		    	// The first pattern catches the value when another parameter follows it, the
		    	// second when it ends the string, so each value is rewritten by one of them.
		    	ret=ret.replaceAll("startIndex=[0-9]*&", "startIndex="+Long.toString(startindex+position)+"&");
		    	ret=ret.replaceAll("startIndex=[0-9]*$", "startIndex="+Long.toString(startindex+position));
		    }
		    else
		    	ret+="&startIndex="+Long.toString(startindex+position);
		    
		    if(basequeryurl.contains("count"))
		    {
		    	ret=ret.replaceAll("count=[0-9]*&", "count="+"1"+"&");
		    	ret=ret.replaceAll("count=[0-9]*$", "count="+"1");
		    }
		    else
		    	ret+="&count=1";
		    
		    return ret;
		}
		
		
		
	}
	
	/** The requesturlzipid is in the following format: datasetname_._base64(deflate(basequeryurl)). _._ is the separator. The function will get the basequeryurl from the requesturlzipid */
	public String extractQueryURL(String requesturlzipid)
	{
		if(requesturlzipid==null||requesturlzipid.length()==0)
			return null;
		else
		{
			String ret=null;
			
			// Without the separator the result is null. Everything after the last separator is
			// decoded, as the code itself never holds it while the dataset name part may.
			if(requesturlzipid.contains(separator))
			{
				// lastIndexOf plus the separator length gives the first character of the code: in
				// name_._CODE the match is at index 4 and the code starts at 7.
				int sindex=requesturlzipid.lastIndexOf(separator);
				
				ret=requesturlzipid.substring(sindex+separator.length());
				
				try
				{
				   ret=decompress(ret);
				}catch(Exception e){e.printStackTrace();ret=null;}
			}
			
			return ret;
		}
	}
	
	
}
