package GalraLor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * It converts a specific exception into an appropriate error message.
 * The language-specific exception systems may be very trivial for developers
 * who don't get used to Java programming.
 * This class simplifies errors and do a sort of a message conversion.
 * In some case, this message conversion may cause an inaccurate result.
 *
 */
public class ErrorMessageAnalyzer 
{
	/** Error name */
	private String name_;
    
	/** Error message.  For complicated error stack, it shows appropriate error message.
	 * You can check the stack information using {@link #getDebugErrorMsg()}
	 * @see #getDebugErrorMsg()
	 */
	private String message_;	
    
	/** Charset */
	private String charset_;
    
	private Vector bufferNameGroup;		

	ExceptionHandler exceptionHandler_;
	private String occuredName_;
	private Vector occuredStack_;

	/**
	 * Without a handler both message getters return the "never occurred" text, and parseMsgGroup
	 * must not be called because occuredStack_ is null.
	 */
	public ErrorMessageAnalyzer()
	{
		name_ = "";
		message_ = "";
		charset_ = "EUC-KR";
		bufferNameGroup = new Vector();		
		exceptionHandler_ = null;
		occuredName_ = null;
		occuredStack_ = null;
	}
    /**
	 * You need to use this constructor to analyze a {@link ExceptionHandler}.
	 * @param exception_ ExceptionHandler instance to analyze
	 * @see ExceptionHandler
	*/
	public ErrorMessageAnalyzer(ExceptionHandler exception_)
	{
		// print original stack
		exception_.printStackTrace();
		// initialize
		name_ = "";
		message_ = "";
		charset_ = "EUC-KR";
		bufferNameGroup = new Vector();

		exceptionHandler_ = exception_;
		occuredName_ = exception_.getName();
		// The stack is trimmed before matching so that frames beyond this package do not take part
		// in the comparison with the message file.
		occuredStack_ = getInternalStack(exception_.getStack());

        // Order matters: parseMsgGroup reads the lines that readNameGroup collects.
        readNameGroup();
        parseMsgGroup();
	}
    
	/**
	 * Returns simplified error message
	 * @return error message String
	 */
	public String getErrorMsg()
	{
		if(exceptionHandler_ == null)
			return "Exception has never been occured<BR>\n";
		
		return message_+"<BR>";
	}
    /**
	 * Returns a full error message with error stack information
	 * @return error message with stack information 
	 */
	public String getDebugErrorMsg()
	{
		if(exceptionHandler_ == null)
			return "Exception has never been occured<BR>\n";

		String debuggingMsg = "";
		debuggingMsg += message_+"<BR>";
		debuggingMsg += occuredName_ + "\n<BR>";
		debuggingMsg += "at\n";

        int size = occuredStack_.size();
		
		for(int index = 0; index < size; index++)
		{
			debuggingMsg += "\n" + occuredStack_.elementAt(index) + "<BR>";
		}
		
		return debuggingMsg;
	}
    
	private Vector getInternalStack(Vector stack_)
	{
        // Keeps the stack frames up to and including the frames of this
        // package, and drops everything after the last frame of this package.
        
        String package_name;	
        package_name = new String(this.getClass().getPackage().getName());
        Vector buffer = new Vector();
        boolean isInternalStack = false;
        int size = stack_.size();
        
        for(int index = 0; index < size; index++)
        {
            String stack = new String(( String )stack_.elementAt(index));
            // package_name is used as a regex, so its dots match any character.
            if( stack.matches( "^" + package_name + ".*" ) ) 
            {
                isInternalStack = true;
                buffer.add(stack);
            }
            else
            {
                if( isInternalStack ) 
                {
                    break;
                }
                else 
                {
                    buffer.add(stack);
                }
            }
        }
        
        return buffer;
	}

	public void readNameGroup()
	{
        BufferedReader input = null;
		try
		{
            InputStream inputStream = this.getClass().getResourceAsStream("ErrorMessage.pl");
            InputStreamReader isrd = new InputStreamReader(inputStream, "EUC-KR");
            input = new BufferedReader(isrd);

			String line;
			while((line = input.readLine()) != null)
			{
                if(!line.matches("^@name .*")) continue;

                name_ = line.replaceFirst("^@name *", "");                
                if(occuredName_.equals(name_)) break;
			}

			// This sentinel name marks the end of the file, and no lines are collected after it.
			if(name_.equals("end.of.ErrorMessage/")) return;

			while( ( line = input.readLine()) != null )
			{
                line = line.trim();

                if(line.startsWith("#") || line.equals("")) continue;
                if(line.matches("^@name .*")) return;
                else bufferNameGroup.add(line);                
			}	
		}
		catch(Exception exception)
		{
			//Professional developer who need this part should know how to handle exception best.
			System.out.println("Error Message IOExcpetion");
		}
		finally
		{
			try { if(input != null) input.close(); } catch(Exception exception) {}
		}
	}

	public void parseMsgGroup()
	{
        int nameIndex;
        int stackIndex;
        int nameSize;
        int stackSize;
        boolean left;
		
		nameSize = bufferNameGroup.size();
		stackSize = occuredStack_.size();

        left = true;
        nameIndex = nameSize - 1;
        stackIndex = stackSize - 1;
		
		while(nameIndex > -1)
		{
			while( true )
			{
                String line = (String)bufferNameGroup.elementAt(nameIndex--);
                if(line.matches("^@msg .*"))
                {
                    if(left) 
                    {
                        message_ = line.replaceFirst( "^@msg *", "" );
                        message_ = message_.replaceAll("\"", "");
                    }
                    left = true;
                    // Each group is matched again from the last (outermost) frame of the stack.
                    stackIndex = stackSize - 1;
                    break;
                }
                
                // Once the stack is used up, the remaining lines of this group cannot match.
                if(stackIndex < 0) left = false;

                if(!left) continue;

                // Argument parentheses and any "<BR>" are removed so only class::method is
                // compared.
                String nameTemp = line.replaceFirst("\\(.*\\)", "").replaceFirst("\\<BR\\>", "");
				String occuredTemp = ((String)occuredStack_.elementAt(stackIndex)).replaceFirst("\\(.*\\)", "");
                
				if( nameTemp.equals( occuredTemp ) )
				{
                    stackIndex--;
                    left = true;
                    continue;
				}
				
				// mismatch: skip the rest of this group
				left = false;
                continue;
			}
		}

		// An empty group or no matching group leaves this default.
		if( message_.equals( "" ) == true ) message_ = "undefined error";
        return;
	}
}
