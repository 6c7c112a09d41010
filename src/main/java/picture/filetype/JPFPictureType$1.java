package picture.filetype;

/* synthetic class */
class JPFPictureType$1
{
}
