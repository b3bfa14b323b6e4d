package com.syrevan.epub;

class Audio
{
	String identifier;
	String source;
	String fullPath;

	String clipBegin;
	String clipEnd;
	
	int msBegin;
	int msEnd;	
	
	public String getCheck(){
		String ret="";
		ret = 
				"Audio id:"+identifier	+
				"   path:"+fullPath	+
				"   clipBegin:"+clipBegin	+
				"   clipEnd:"+clipEnd	+
				
				"   msBegin"+msBegin	+
				"   msEnd"+msEnd;
		
		return ret;
	}
	
	
	Audio()
	{
		identifier = new String();		
		source = new String();
		fullPath = new String();

		clipBegin = new String();
		clipEnd = new String();		
	}
	
	/**
	 * Converts a clip time to milliseconds, either plain seconds, milliseconds with "ms", m:s or
	 * h:m:s. "1.5" gives 1500, "250ms" gives 250, "01:02.5" and "0:01:02.5" give 62500. A
	 * non-numeric part throws NumberFormatException.
	 */
	private int getMSFromString(String hhmmss)
	{
		int ret;
    	
    	if(hhmmss.endsWith("ms"))  //milliseconds
    	{
			ret = (int)Float.parseFloat(hhmmss.substring(0, hhmmss.length()-2));
    	}
    	else if(hhmmss.indexOf(":")==-1)  //only second
    	{
			float second = Float.parseFloat(hhmmss);
    		ret = (int)(second*1000);
    	}
    	else  // h : m : s or m : s
    	{
			String [] array = hhmmss.split(":");
			int hour = array.length > 2 ? Integer.parseInt(array[0]) : 0;
			int min = Integer.parseInt(array[array.length-2]);
			float second = Float.parseFloat(array[array.length-1]);
			// Hours and minutes are added as whole seconds before scaling, and only the fractional
			// seconds part is truncated.
			ret= ((hour*3600) + (min*60)) *1000 + (int)(second*1000);
    	}
    	
    	return ret;

	}
	
	/**
	 * The trailing "s" is stripped first because parseFloat would reject "12.5s"; "ms" is kept
	 * for getMSFromString. Both clip strings must be set before this is called.
	 */
	public void calc()
	{
		if(clipBegin.endsWith("s") && !clipBegin.endsWith("ms")){
			clipBegin = clipBegin.substring(0, clipBegin.length()-1);
		}

		if(clipEnd.endsWith("s") && !clipEnd.endsWith("ms")){
			clipEnd = clipEnd.substring(0, clipEnd.length()-1);
		}

		
		msBegin = getMSFromString(clipBegin);
		msEnd = getMSFromString(clipEnd);

	}
	
}
