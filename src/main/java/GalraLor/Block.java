/*
 * Holds one text block with the index of its document.
 */
package GalraLor;

public class Block
{
    public int     documentIndex_ = 0;
    public String  text_ = "";
    
    public Block() {}
    
    public Block(int idx, String text) {
        documentIndex_ = idx;
        text_ = text;
    }
}
