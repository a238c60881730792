/*
 * Enumerates three languages, each flagged at construction; SChinese is the only one flagged
 * unsupported.
 */
package com.elteren.common;

public enum Lang
{
    English(true), 
    TChinese(true),
    SChinese(false);
    
    boolean supported = false;
    
    private Lang(boolean status)
    {
        this.supported = status;
    }
    
    public boolean isSupported()
    {
        return this.supported;
    }
}
