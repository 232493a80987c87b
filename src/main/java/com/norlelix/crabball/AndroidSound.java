/*
 * Turns an in-memory sound clip into a playable MediaPlayer. create writes the bytes to an
 * app-private file named after the MIME type, prepares a player from that file and wraps it. The
 * instance methods then pass playback control to that one player until deallocate releases it.
 */
package com.norlelix.crabball;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

public class AndroidSound
{
    MediaPlayer player;
    
    AndroidSound(MediaPlayer pl) { player = pl; }
    
    public static AndroidSound create(byte[] data, String type)  throws Exception
    {
        AndroidSound res = null;
        String name;
        String suffix = "tmp";
        // Unknown types keep the suffix "tmp", and both AMR types map to "amr". Every call writes
        // the same "Sound.<suffix>" name, so clips of one type reuse one file; it is no longer
        // needed once prepare() has returned.
        if (type.compareTo("audio/amr") == 0) suffix = "amr";
        if (type.compareTo("audio/mp3") == 0) suffix = "mp3";
        if (type.compareTo("audio/amr-wb") == 0) suffix = "amr";
        if (type.compareTo("audio/x-wav") == 0) suffix = "wav";
        if (type.compareTo("audio/midi") == 0) suffix = "mid";
        name = "Sound." + suffix;
        
        File file = null;
        MediaPlayer mp = null;
        try
        {
            FileOutputStream fos = MainActivity.activity.openFileOutput(name, Context.MODE_WORLD_READABLE);
            fos.write(data);
            fos.close();
            file = MainActivity.activity.getFileStreamPath(name);
            
            mp = new MediaPlayer();
            mp.setDataSource(file.getPath());
            mp.prepare();
            res = new AndroidSound(mp);
            res.setLoop(false);
        }
        catch (Exception e) { e.printStackTrace(); if (mp != null) mp.release(); }

        // The file is deleted as soon as prepare() has run. If any step failed, the player is
        // released, null is returned and the error is only printed.
        if (file != null)
            file.delete();
        return res;
    }
    
    public void play()
    {
        // prepare() runs again before each start so that a player halted by stop() can play again.
        // On a player that is already prepared the call throws, and the exception is ignored.
        try{player.prepare();} catch (Exception ex) {}
        player.start();
    }
    
    public boolean isPlaying()
    {
        boolean b = false;
        // Any exception from the player is reported as not playing.
        try {b = player.isPlaying();} catch (Exception e){}
        return b;
    }
    
    public void setLoop(boolean b)
    {
        try{player.setLooping(b);} catch(Exception e){}
    }
    
    public void stop()
    {
        player.stop();
    }
    
    public void deallocate()
    {
        player.release();
    }
}
