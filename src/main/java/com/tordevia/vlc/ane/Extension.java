/*
 * Entry point of an AIR native extension: createContext ignores the extension id and returns the
 * context from threeExtensionContext.Instance(); initialize and dispose do nothing.
 */
package com.tordevia.vlc.ane;

import com.dalmelia.ane.threeExtensionContext;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/** <br> 文件描述：Rtsp说明类
 */
public class Extension implements FREExtension
{

    @Override
    public FREContext createContext(String extId)
    {
        return threeExtensionContext.Instance();
    }

    @Override
    public void dispose()
    {

    }

    @Override
    public void initialize()
    {

    }

}
