// Stand-in for the vendor's update server, which can't be had here. It serves the builds in a folder,
// laid out as FOLDER/<product>/<os: windows, macos or linux>/<arch>/<version>/, each build a folder whose
// message.txt, if any, is its message. Start: java stubs/UpdateServer.java FOLDER PORT
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.module.ModuleDescriptor;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class UpdateServer {

	public static void main(String[] args) throws IOException {
		var root = Path.of(args[0]).toAbsolutePath();
		var server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[1])), 0);
		// getBuild?product=&os=&arch=: the newest build of that product, os (absent: linux) and arch
		server.createContext("/_licensemgr/getBuild", x -> {
			var query = new HashMap<String, String>();
			for (var pair : x.getRequestURI().getQuery().split("&"))
				query.put(pair.split("=")[0], pair.substring(pair.indexOf('=') + 1));
			System.out.println("getBuild " + query);
			var builds = root.resolve(query.get("product")).resolve(query.getOrDefault("os", "linux")).resolve(query.get("arch")).toFile().listFiles(File::isDirectory);
			var build = builds == null ? null : Stream.of(builds).max(Comparator.comparing(b -> ModuleDescriptor.Version.parse(b.getName()))).orElse(null);
			var message = build == null ? null : new File(build, "message.txt");
			var body = build == null ? "no build" : "<build><version>%s</version><message>%s</message><url>http://%s/builds/%s</url><update>%s</update></build>".formatted(
					build.getName(),
					message.exists() ? Files.readString(message.toPath()).strip().replace("&", "&amp;").replace("<", "&lt;") : "",
					x.getRequestHeaders().getFirst("Host"),
					root.relativize(build.toPath()),
					new File(build, "silent.xml").exists());
			System.out.println(body);
			x.sendResponseHeaders(build == null ? 404 : 200, 0);
			try (var out = x.getResponseBody()) {
				out.write(body.getBytes());
			}
		});
		// builds/<build>: that build's folder as a zip
		server.createContext("/builds/", x -> {
			var build = root.resolve(x.getRequestURI().getPath().substring("/builds/".length()));
			x.sendResponseHeaders(200, 0);
			try (var zip = new ZipOutputStream(x.getResponseBody()); var files = Files.walk(build)) {
				for (var file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
					zip.putNextEntry(new ZipEntry(build.relativize(file).toString()));
					Files.copy(file, zip);
				}
			}
		});
		server.start();
	}
}
