/*
 * Declares the paint hook plus tables that, as interface fields, are static final, though their
 * elements stay writable.
 */
import javax.microedition.lcdui.Graphics;

/**
 * What Game draws on each paint, with the value tables the actors share.
 */
public interface Renderable {

    /** 8.8 jitter of damage numbers; offsetsY is at least as long as offsetsX. */
    int[] offsetsX = {0, 1536, -1536, 768, -768, 2048, -2048};
    /**
     * In 8.8, 1536 is 6 px and -1024 is -4 px.
     */
    int[] offsetsY = {0, -1024, -512, -1536, 512, -768, -256};

    /** HP gained from pickups of states 0 to 5 and MP from states 7 to 9; 6 fills HP. */
    int[] itemValues = {30, 60, 120, 250, 500, 1000, 0, 20, 50, 120};

    void paintSprite(Graphics g);
}
