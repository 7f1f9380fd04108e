/*
 * Loads Java properties files and keeps each loaded set in a static registry keyed by the file's
 * bare name, so other code can later fetch it with getConfig. load must have run for a name before
 * getConfig is asked for it, or getConfig throws IllegalArgumentException. readConfigDirectory
 * only lists candidate file names and loads nothing.
 */
package com.dorlavan.solgeneos.solgeneosagent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Properties;
import java.util.TreeMap;

public class UserPropertiesConfig
{
    /**
     * Filled only by load; building an instance with the constructor does not register it.
     */
    private static TreeMap<String,UserPropertiesConfig> Configs = new TreeMap<String,UserPropertiesConfig>();

    public static UserPropertiesConfig getConfig(String fileName)
    {
        UserPropertiesConfig config = Configs.get(fileName);
        if (config == null)
            throw new IllegalArgumentException("No such user properties config for \"" + fileName + "\"");
        return config;
    }
    
    private String mFileName;
    private File mFile;
    private Properties mProps;
    
    public UserPropertiesConfig(String fileName, File file, Properties props)
    {
        mFileName = fileName;
        mFile = file;
        mProps = props;
    }
    
    public String getFileName() { return mFileName; }
    public File getFile() { return mFile; }
    public Properties getProperties() { return mProps; }
    
    public static UserPropertiesConfig load(File file) throws IOException
    {
        FileInputStream is = null;
        try
        {
            is = new FileInputStream(file);
            Properties props = new Properties();
            props.load(is);
            
            // The key is the name without its directory, so loading a second file of the same name
            // from another directory replaces the earlier entry.
            String fileName = file.getName();
            
            UserPropertiesConfig config = new UserPropertiesConfig(fileName, file, props);
            Configs.put(fileName, config);
            
            return config;
        }
        finally
        {
            // is stays null if opening the file threw, so close is skipped; if props.load throws,
            // the stream is still closed before the IOException propagates.
            if (is != null)
                is.close();
        }
    }
    
    /*
     * Read the properties files of a directory, return an array of the properties filenames,
     * which are of the form "_userxxxx.properties".
     */
    public static String[] readConfigDirectory(File configDir)
    {
        // Returns bare names, not paths; File.list returns null when configDir is not a readable
        // directory.
        return configDir.list(
            new FilenameFilter()
            {
                public boolean accept(File dir, String name)
                {
                    // For example "_user01.properties" matches, while "user.properties" and
                    // "_user01.props" do not.
                    return name.endsWith(".properties") && name.startsWith("_user");
                }
            });        
    }
}
