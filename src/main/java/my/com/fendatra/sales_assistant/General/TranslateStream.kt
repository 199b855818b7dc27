package my.com.fendatra.sales_assistant.General

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

object TranslateStream {

    /**
     * Line breaks are dropped, so a multi-line response is joined into one line.
     */
    fun streamToString(inputStream: InputStream): String {


        val bufferReader = BufferedReader(InputStreamReader(inputStream))
        var line: String
        var result = ""

        try {
            do {
                line = bufferReader.readLine()
                result += line
            } while (true)
        } catch (err: Exception) {
            // readLine() returns null at end of stream, which fails the non-null assignment and ends the loop
        }

        return result
    }

}
