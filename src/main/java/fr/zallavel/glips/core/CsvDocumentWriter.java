/*
 * Turns a DOM report into a semicolon-separated table and stores it as a workspace file. write
 * emits a header row, starting with the target file's name, then lets treatNode walk the element
 * tree depth-first, adding one row per element carrying a csvId attribute with its six count
 * attributes. All text is first buffered in memory as windows-1252, then written to the file in
 * one call, creating it or replacing its contents.
 */
package fr.zallavel.glips.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Utility class writing DOM document in a csv file
 *
 */
public final class CsvDocumentWriter {

    /**
     * Constructor
     */
    private CsvDocumentWriter() {
    }
    
    public static void write(IFile csvFile,
                      Document document,
                      IProgressMonitor progressMonitor,
                      boolean asMaster) throws UnsupportedEncodingException, IOException, CoreException{

        /*
         * Creates the contents of the csv file
         */
        ByteArrayOutputStream outputStream=new ByteArrayOutputStream();
        OutputStreamWriter outputStreamWriter=new OutputStreamWriter(outputStream, "windows-1252");
        
        // Every cell, header included, is wrapped in double quotes and followed by a semicolon,
        // and each row ends with a newline.
        outputStreamWriter.write("\""+ csvFile.getName()+"\";");
        outputStreamWriter.write("\"fatal\";");
        outputStreamWriter.write("\"error\";");
        outputStreamWriter.write("\"warning\";");
        outputStreamWriter.write("\"info\";");
        outputStreamWriter.write("\"match\";");
        outputStreamWriter.write("\"fail\";\n");

        // Starts at the root element, so the root itself can produce the first data row.
        treatNode(document.getDocumentElement(), outputStreamWriter);
        
        /*
         * flushes the streams
         */
        outputStreamWriter.flush();
        outputStream.flush();

        /*
         * closes the streams
         */
        outputStreamWriter.close();
        // ByteArrayOutputStream keeps its bytes after close, so toByteArray below still returns
        // the full content.
        outputStream.close();

        /*
         * saves the contents buffer into the file
         */
        InputStream inputStream=new ByteArrayInputStream(outputStream.toByteArray());
        // A missing file is created; an existing one is overwritten with force set and local
        // history kept.
        if(!csvFile.exists()) {
            csvFile.create(inputStream, true, progressMonitor);
        }
        else {
        	csvFile.setContents(inputStream, true, true, progressMonitor);
        }

        /*
         * closes the stream and refreshes the file
         */
        inputStream.close();
        // DEPTH_ZERO refreshes only this file, not its parent or siblings.
        csvFile.refreshLocal(IResource.DEPTH_ZERO, progressMonitor);
    }
    
    private static void treatNode(Element element,
                            OutputStreamWriter outputStreamWriter) throws IOException {
        String csvId=element.getAttribute("csvId");

        // Elements without a csvId give no row, yet their children are still visited below.
        // Missing count attributes come back as empty strings, so csvId="X" fatalCount="1" alone
        // yields "X";"1";"";"";"";"";"";.
        if(csvId.length()!=0) {
            outputStreamWriter.write("\""+csvId+"\";");
            outputStreamWriter.write("\""+element.getAttribute("fatalCount")+"\";");
            outputStreamWriter.write("\""+element.getAttribute("errorCount")+"\";");
            outputStreamWriter.write("\""+element.getAttribute("warningCount")+"\";");
            outputStreamWriter.write("\""+element.getAttribute("infoCount")+"\";");
            outputStreamWriter.write("\""+element.getAttribute("matchCount")+"\";");
            outputStreamWriter.write("\""+element.getAttribute("failCount")+"\";\n");
        }

        // Text, comment and other non-element children are skipped; recursion follows document
        // order, so rows appear in the order the elements do in the XML.
        for(Node node=element.getFirstChild();node!=null;node=node.getNextSibling()) {
            if(node instanceof Element) {
                treatNode((Element)node, outputStreamWriter);
            }
        }
    }    
}
