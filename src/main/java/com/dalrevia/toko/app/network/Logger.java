/*
 * Static wrappers over android.util.Log that do nothing while enabled is false; debug and error
 * lines get the caller's method, file and line appended.
 */
package com.dalrevia.toko.app.network;

import android.util.Log;

public class Logger {
	public static boolean enabled = true;
	
	public static void logError(String tag, String message){
		if(enabled){
			Log.e(tag, message+getCallerLocation(new Throwable()));
		}
	}

	//logs the message in pieces of at most maxChunkLength characters
	public static void logChunked(String tag, String message, int maxChunkLength){
		// A chunk length below 1 logs the whole message in one debug line instead.
		if(maxChunkLength < 1){
			logDebug(tag, message);
			return;
		}
		
		if(enabled && message != null){
			int i = 0;
			// Example: 250 characters, chunk 100: the loop logs 0-100 and 100-200, then the line
			// below logs 200-250.
			for(i = 0; i + maxChunkLength < message.length(); i+=maxChunkLength){
				Log.d(tag, message.substring(i, i+maxChunkLength));
			}
			
			Log.d(tag, message.substring(i));
		}
	}

	public static void logDebug(String tag, String message){
		if(enabled){
			Log.d(tag, message+getCallerLocation( new Throwable() ));
		}
	}

	public static String getCallerLocation(Throwable t){
		if(t.getStackTrace().length < 2){
			return "";
		}
        // Frame 0 is the logging method that made the Throwable, so frame 1 is its caller.
        StackTraceElement stackFrame = t.getStackTrace()[1];
        return " at ."+stackFrame.getMethodName()+"("+stackFrame.getFileName()+":"+stackFrame.getLineNumber()+")";
    }
	
}
