/*
 * Defines the single operation the downloader needs from a source: turning a URI into an open byte
 * stream with an optional announced length. RemoteFile is Closeable, and closing it closes the
 * stream, so callers can hold it in try-with-resources.
 */
package fr.cymeza.launcher.update;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * Source des fichiers du modpack : la seule responsabilité de cette interface
 * est de fournir le flux d'octets d'un fichier à partir de son URL.
 *
 * <p>La validation de la taille et de l'empreinte reste à la charge de
 * l'appelant.</p>
 */
public interface FileTransport {

    /**
     * Ouvre le flux des octets du fichier désigné par l'URL.
     *
     * <p>Le flux doit être fermé par l'appelant.</p>
     */
    RemoteFile open(URI uri) throws IOException;

    /**
     * Libellé du transport, affiché dans les journaux.
     */
    default String name() {
        // The default label is the simple name of the implementing class; an implementation can
        // override it.
        return getClass().getSimpleName();
    }

    /**
     * Fichier ouvert, prêt à être consommé.
     *
     * @param stream       flux des octets ; propriété de l'appelant
     * @param contentLength taille annoncée si elle est connue, sinon {@code -1}
     */
    record RemoteFile(InputStream stream, long contentLength) implements Closeable {

        @Override
        public void close() throws IOException {
            // Only the stream holds resources; contentLength is plain data.
            stream.close();
        }
    }
}
