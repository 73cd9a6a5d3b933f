/*
 * Streams FASTA text into sequence chunks for a single "/sequences" entry, reading the source one
 * character at a time. Lines starting with '>' begin a record, split into an id and an optional
 * description. Lines starting with ';' are skipped. Each symbol advances a per-record position,
 * and symbols inside the selection's ids, offset and length are buffered and emitted in blocks of
 * at most chunk_symbols.
 */
package xstream.data.fasta

import java.io.{BufferedReader, InputStreamReader}
import java.nio.charset.StandardCharsets
import xstream.data._
final class FastaFormat extends StructuredFileHandler{
 val id="fasta"; val extensions=Set("fa","fasta","fna","faa","ffn","frn")
 /**
  * Only the alphabet and chunk_symbols parameters are accepted, and a chunk size must be between 1
  * and 1048576.
  */
 override def validateOptions(o:FileOptions):Unit={require(o.columns.isEmpty&&o.parameters.keySet.subsetOf(Set("alphabet","chunk_symbols")),"invalid FASTA options");o.parameters.get("alphabet").foreach(v=>require(Set("dna","rna","protein","unknown")(v.toString),"invalid FASTA alphabet"));o.parameters.get("chunk_symbols").foreach(v=>require(v match{case n:Number=>n.longValue>0&&n.longValue<=1048576;case _=>false},"invalid FASTA chunk size"))}
 /**
  * Validation runs first, so the Number cast cannot fail; the defaults are 65536 symbols and
  * "unknown".
  */
 def openStructure(source:ByteSource,options:FileOptions,context:DatasetContext,check:()=>Unit):DatasetAccess={validateOptions(options);val chunk=options.parameters.get("chunk_symbols").map(_.asInstanceOf[Number].intValue).getOrElse(65536);val alphabet=options.parameters.get("alphabet").map(_.toString).getOrElse("unknown")
  new StructuredDataAccess(source,context.byteChunk){override val entries=Seq(Item("/sequences","fasta",None,views=Some(Seq("sequence"))))
   override def content[S](path:String,kind:DataViewType[S]):Option[DataView[S]]=DataViews.when(kind,ScientificViews.Sequences){DataViews.blocks[SequenceChunk,SequenceSelection]{(selection,c,out)=>
    val reader=new BufferedReader(new InputStreamReader(source.open(()=>{check();c.check()}),StandardCharsets.UTF_8),65536)
    try{out.start(SequenceDescriptor(alphabet));var id:String=null;var description:Option[String]=None;var position=0L;var selected=false;val buffer=new StringBuilder(chunk);var start=0L;var lineStart=true
      // an empty chunk reports the current position, capped at the end of the selected range
      def flush(last:Boolean): Unit={if(selected){c.check();val offset=if(buffer.nonEmpty)start else (BigInt(position) min (BigInt(selection.offset)+BigInt(selection.length.getOrElse(Long.MaxValue-selection.offset)))).toLong
       // When the buffer is empty, the offset falls back to min(position, offset+length): a
       // 2-symbol record with offset 5 and length 3 reports 2.
       out.accept(SequenceChunk(id,offset,buffer.toString,last,description));buffer.clear()}}
      // '>' starts a header only at line start; header characters are read up to the line break,
      // at most 16384 of them.
      var ch=reader.read();while(ch >=0){c.check();if(lineStart&&ch=='>'){if(id!=null)flush(true);val header=new StringBuilder;ch=reader.read();while(ch >=0&&ch!='\n'&&ch!='\r'){require(header.length<16384,"FASTA header too long");header.append(ch.toChar);ch=reader.read()}
       // Position restarts at 0 for each record, so a selection offset of 1 and length 3 on
       // "ACGTAC" buffers "CGT" with start 1.
       val text=header.toString.trim;require(text.nonEmpty,"empty FASTA header");val split=text.indexWhere(_.isWhitespace);id=if(split<0)text else text.take(split);description=if(split<0)None else Some(text.drop(split).trim);position=0;selected=selection.ids.isEmpty||selection.ids(id);buffer.clear();lineStart=true}
       else if(lineStart&&ch==';'){while(ch >= 0&&ch!='\n')ch=reader.read();lineStart=true}
       else if(ch=='\n'||ch=='\r')lineStart=true
       else if(ch.toChar.isWhitespace)()
       else{require(id!=null,"FASTA sequence before header");require(ch <128&&(ch.toChar.isLetter||"*-?.".contains(ch.toChar)),"invalid FASTA symbol");if(selected&&position>=selection.offset&&selection.length.forall(n=>position-selection.offset<n)){if(buffer.isEmpty)start=position;buffer.append(ch.toChar);if(buffer.length==chunk)flush(false)};position=Math.addExact(position,1L);lineStart=false}
       ch=reader.read()}
      // The final record is flushed with last=true, and the reader is closed even when a require
      // fails.
      if(id!=null)flush(true)}finally reader.close()}}}}}
