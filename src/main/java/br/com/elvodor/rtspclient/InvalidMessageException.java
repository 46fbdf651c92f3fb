package br.com.elvodor.rtspclient;

import java.io.IOException;

/**
 * An exception to be throw when an invalid message has been found.
 */
public class InvalidMessageException extends IOException
{
    private static final long serialVersionUID = -1500523453819730537L;

    public InvalidMessageException()
    {
    }

    public InvalidMessageException(Throwable cause)
    {
        super(cause.toString());
    }

}
