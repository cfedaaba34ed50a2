package com.dormevo.utils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** SQL text parser and splitter.  Handles SQL statements and splits them on semicolons, skipping over:
 * <ul>
 * <li>Quoted Strings (single quoted and double quoted)</li>
 * <li>Back quoted strings</li>
 * <li>C/C++ style comments / * * /</li>
 * <li>Square bracket encloure [] (Used by Microsoft SQL Server)</li>
 * <li>Line comments -- (Starts a line comment and is terminated at the end of the line)</li>
 * </ul>
 * Parameters in statements are NOT handled.
 * 
 * Code Example:
 * <code>
 * SQLiteStatementSplitter sql = new SQLiteStatementSplitter(context.getResources().openRawResource(id));
 * for(String statement : sql) db.execSQL(statement);
 * sql.close();
 * </code>
 */

public class SQLiteStatementSplitter implements Iterable<String>, Closeable
{
	private final Reader fReader;
	
	public SQLiteStatementSplitter(InputStream is)
	{
		// Java requires every platform to support UTF-8, so the catch does not run in practice.
		try { fReader = new BufferedReader(new InputStreamReader(is, "UTF-8")); }
		catch (UnsupportedEncodingException e) { throw new RuntimeException(e); }		
	}

	/**
	 * Every iterator reads from the same reader, so the statements can be iterated only once. A
	 * second iteration continues where the first stopped.
	 */
	@Override public Iterator<String> iterator()
	{
		return new Iterator<String>() {
			// Holds the next statement between hasNext and next. A non-empty builder means a
			// statement is pending.
			StringBuilder fBuilder = new StringBuilder();
			
			@Override public boolean hasNext()
			{
				if(fBuilder.length() > 0) return true;
				
				String statement = null;
				do
				{
					fBuilder.setLength(0);
				    scanloop: for(boolean doLoop = true; doLoop; )
					{
						try
						{
							int tmpChar = fReader.read();
							
							// Handle sql detection
							if(tmpChar == -1) break scanloop;
							// The closing semicolon stays in the statement text: "a; b;" yields
							// "a;" then "b;".
							fBuilder.append((char)tmpChar);
							switch(tmpChar)
							{
								case ';': doLoop = false; break;
								
								case '[': // Microsoft SQL Server
									while((tmpChar = fReader.read()) != -1)
									{
										fBuilder.append((char)tmpChar);
										if(tmpChar == ']') break;
									}
									break;
									
								case '-':
									// mark(1) allows pushing one character back, so a lone '-'
									// leaves the following character to be scanned normally. A
									// line comment stays in the text up to and including its
									// newline.
									fReader.mark(1);
									if((tmpChar = fReader.read()) == -1) break scanloop;
									if(tmpChar != '-') { fReader.reset(); break; }
									fBuilder.append((char)tmpChar);
									while((tmpChar = fReader.read()) != -1)
									{
										fBuilder.append((char)tmpChar);
										if(tmpChar == '\n') break;
									}
									break;
									
									
								case '/':
									fReader.mark(1);
									// End of input here, or in an unclosed comment, ends the
									// statement with whatever has been read.
									if((tmpChar = fReader.read()) == -1) break scanloop;
									if(tmpChar != '*') { fReader.reset(); break; }
									fBuilder.append('*');
									
									commentloop2: while((tmpChar = fReader.read()) != -1)
									{
										fBuilder.append((char)tmpChar);
										if(tmpChar == '*') 
										{
											fReader.mark(1);
											if((tmpChar = fReader.read()) == -1) break scanloop;
											if(tmpChar == '/') 
											{
												fBuilder.append('/');
												break commentloop2;
											}
											else fReader.reset();
										}
									}
									break;
									
								case '\'':
								case '"':
								case '`':
									char doubler = (char) tmpChar;
									stringLoop: while((tmpChar = fReader.read()) != -1)
									{
										fBuilder.append((char)tmpChar);
										if(tmpChar == doubler)
										{
											// A doubled quote stays inside the string
											fReader.mark(1);
											// A doubled quote does not end the string, so 'it''s'
											// is one string. Reset pushes back a non-matching
											// character, or end of input.
											if((tmpChar = fReader.read()) == doubler)
											{
												fBuilder.append(doubler);
												continue stringLoop;
											}
											else fReader.reset();
											break stringLoop;
										}
									}
									break;
							}
						}
						catch (IOException e) { throw new RuntimeException(e); }
					}
				    // Skip statements that are only whitespace
				    if(fBuilder.length() > 0)
				    {
				    	String trimmed = fBuilder.toString().trim();
					    // Whitespace-only text, such as a newline after the last semicolon, is
					    // skipped.
					    if(trimmed.length() == 0) continue;
					    statement = trimmed;
				    }
				    else {
				    	statement = null;
				    }
				    // Text after the last semicolon is still returned as a final statement.
				    break;
				} while(true);
				
				if(statement != null)
				{
					fBuilder.setLength(0);
					fBuilder.append(statement);
				}
				
				return fBuilder.length() > 0;
			}

			@Override public String next()
			{
				// Lets next work without a prior hasNext call.
				if(fBuilder.length() <= 0 && !hasNext()) throw new NoSuchElementException();
				
				String ret = fBuilder.toString();
				fBuilder.setLength(0);
				return ret;
			}

			/** NOT SUPPORTED
			 * @throws UnsupportedOperationException always */
			@Override public void remove() {	throw new UnsupportedOperationException();	}
		};
	}

	@Override public void close() throws IOException { fReader.close(); }
}
