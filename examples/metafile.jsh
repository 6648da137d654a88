// Plays a metafile file into a PNG.
//   jshell --class-path 001_jlink/target/classes -R-Dmetafile=in.wmf -R-Dpng=out.png examples/metafile.jsh
// Without -R-Dmetafile it writes a small metafile (a red square, a blue line, "Hi") to a temporary file and plays that.
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import javax.imageio.ImageIO;
import com.fenvetra.jlink.*;

File sampleMetafile() throws IOException {
	ByteArrayOutputStream b = new ByteArrayOutputStream();
	int[][] records = {
		{0x20C, 100, 200},                                   // window extent y, x
		{0x2FA, 0, 3, 0, 0x0000, 0x00FF},                    // pen 3 wide, blue
		{0x2FC, 0, 0x00FF, 0, 0},                            // brush, red
		{0x2FB, -40, 0, 0, 0, 700, 0, 0, 0, 0, 'D' | 'i' << 8, 'a' | 'l' << 8, 'o' | 'g' << 8, 0},  // bold font "Dialog"
		{0x209, 0xA000, 0},                                  // text color green
		{0x12D, 0}, {0x12D, 1}, {0x12D, 2},                  // select pen, brush, font
		{0x324, 4, 10, 10, 90, 10, 90, 90, 10, 90},          // polygon
		{0x325, 2, 110, 20, 190, 20},                        // polyline
		{0x521, 2, 'H' | 'i' << 8, 80, 110},                 // text "Hi" at y 80, x 110
		{0}};
	int[] header = {0xCDD7, 0x9AC6, 0, 0, 0, 200, 100, 72, 0, 0, 0, 1, 9, 0x300, 0, 0, 3, 0, 0, 0};
	for (int w : header) { b.write(w & 0xFF); b.write(w >> 8 & 0xFF); }
	for (int[] r : records) {
		int[] words = new int[r.length + 2];
		words[0] = r.length + 2;
		System.arraycopy(r, 0, words, 2, r.length);
		for (int w : words) { b.write(w & 0xFF); b.write(w >> 8 & 0xFF); }
	}
	File f = File.createTempFile("sample", ".wmf");
	f.deleteOnExit();
	Files.write(f.toPath(), b.toByteArray());
	return f;
}

String in = System.getProperty("metafile");
File source = in != null ? new File(in) : sampleMetafile();
Metafile m = new MemoryMetafile(source);
Dimension size = m.getIntendedSize();
BufferedImage img = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
Graphics2D g = img.createGraphics();
g.setBackground(Color.WHITE);
m.play(g, new Rectangle(0, 0, size.width, size.height));
File png = new File(System.getProperty("png", "metafile.png"));
ImageIO.write(img, "png", png);
System.out.println("played " + source + " (" + size.width + "x" + size.height + ") into " + png.getAbsolutePath());
/exit
