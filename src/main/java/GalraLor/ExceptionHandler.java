/*
 * Carries an error as a text string of the form name, colon, message, together with a list of
 * stack frames formatted as class::method(file:line). getName and getMessage split that string at
 * its colons. ErrorMessageAnalyzer reads the frame list through getStack.
 */
package GalraLor;

import java.util.Vector;

public class ExceptionHandler extends Exception
{
    private String contents_;
    private String estimatedMsg_;	
    private Vector exStack_;
    
    public ExceptionHandler()
    {
        contents_ = "";
        exStack_ = new Vector();
        parseTraceStack();
    }
    
    public ExceptionHandler(String str)
    {
        contents_ = new String(str);
        exStack_ = new Vector();
        parseTraceStack();
    }
    
    /**
     * Keeps only the wrapped exception's toString text. The recorded frames are this handler's
     * own, so they show where the wrapping happened, not where ex was thrown.
     */
    public ExceptionHandler(Exception ex)
    {
        contents_ = new String(ex.toString());
        exStack_ = new Vector();
        parseTraceStack();
    }
    
    /**
     * Runs from each constructor, after Throwable has already filled in the stack trace. A frame
     * with no known file prints as null, and an unknown line prints as a negative number.
     */
    public void parseTraceStack()
    {
        try
        {
        	StackTraceElement[] stackTraceElements = getStackTrace();
            
            for(int index = 0; index < stackTraceElements.length; index++)
            {
                StackTraceElement stackTraceElement = stackTraceElements[index];
                String className = stackTraceElement.getClassName();
                String methodName = stackTraceElement.getMethodName();
                String fileName = stackTraceElement.getFileName();
                int lineNr = stackTraceElement.getLineNumber();
                
                exStack_.add(className + "::" + methodName + "(" + fileName + ":" + lineNr + ")");
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }
    
    public String getMessage()
    {
        int begin, end;
        begin = contents_.indexOf(":");
        if(begin == -1)
        {
            return "undefined exception message";                
        }
        
        // With only one colon the message runs to the end, so "java.io.IOException: closed" gives
        // "closed". With no colon at all, a fixed placeholder is returned instead.
        end = contents_.indexOf(":", begin + 1);
        if(end == -1)
        {
            end = contents_.length();
        }
        
        // The text between the first and second colon, trimmed, e.g. "a: b: c" gives "b".
        return contents_.substring(begin + 1, end).trim();
    }
    
    public String getName()
    {
        int end;
        end = contents_.indexOf(":");
        // Without a colon the whole contents is the name, and empty contents give an empty name.
        if(end < 0)
        {
            end = contents_.length();
        }
        return contents_.substring(0, end);
    }
    
    public String toString()
    {
        return contents_;
    }
    
    public Vector getStack()
    {
        return exStack_;
    }
    
    public String getStackAsString()
    {
        String stackStr = "";
        for(int index = 0; index < exStack_.size(); index++)
        {
            String stackStr_ = exStack_.elementAt(index).toString();
            stackStr += stackStr_ + "\n";	
        }
        return stackStr;
    }
    
    public void printStack()
    {
        for(int index = 0; index < exStack_.size(); index++)
        {
            System.out.println(exStack_.elementAt(index)); 
        }
    }
}
