// Does a COM client's part with KernelLinkCOM against the stand-in kernel (stubs/kernel), which it launches.
//   jshell --class-path stubs/kernel/target/classes:002_paclet/target/classes:001_jlink/target/classes:stubs/combridge/target/classes examples/kernel-com.jsh
// The kernel runs with the same class path (its stderr, where it logs each packet, is not shown under jshell).
// -R-Dpng=out.png names the image file (default kernel-com.png).
import java.io.*;
import java.nio.file.*;
import java.util.stream.*;
import com.fenvetra.jlink.*;
import com.ms.com.*;

String cp = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator)).map(p -> new File(p).getAbsolutePath()).collect(Collectors.joining(File.pathSeparator));
KernelLinkCOM com = new KernelLinkCOM();
com.setLink("-linkmode launch -linkname '\"" + System.getProperty("java.home") + "/bin/java\" -cp \"" + cp + "\" stubs.kernel.Kernel'");
com.connect();

com.evaluate("2+3*4");
com.waitForAnswer();
System.out.println("2+3*4 -> " + com.getInteger());

com.putFunction("EvaluatePacket", 1);
com.putFunction("Plus", 2);
com.put(new Variant(2));
com.put(new Variant(0.75));
com.endPacket();
com.waitForAnswer();
System.out.println("Plus[Variant(2), Variant(0.75)] -> " + com.getDouble());

Variant array = new Variant(new SafeArray(new Variant[] {new Variant(1), new Variant("two"), new Variant(new SafeArray(new int[] {3, 4}))}));
com.putFunction("EvaluatePacket", 1);
com.put(array, null);
com.endPacket();
com.waitForAnswer();
System.out.println("Variant array -> " + com.getExpr());

System.out.println("OutputForm of Times[x, Plus[1, 2]] -> " + com.evaluateToOutputForm("Times[x, Plus[1, 2]]", 72));

byte[] png = com.evaluateToImage("2+3*4", 0, 0);
File out = new File(System.getProperty("png", "kernel-com.png"));
Files.write(out.toPath(), png);
System.out.println("image of 2+3*4 (" + png.length + " bytes) -> " + out.getAbsolutePath());
com.close();
/exit
